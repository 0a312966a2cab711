// Stand-in for the form platform's Log.
package kd.bos.logging;

public interface Log {

    void error(Throwable e);
}
