// Stand-in for the form platform's ResManager: gives the text itself, as no translations are here.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
