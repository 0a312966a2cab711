// Stand-in for the form platform's SqlParameter: a typed value for DB.
package kd.bos.dataentity;

public class SqlParameter {

    public final int type;
    public final Object value;

    public SqlParameter(String name, int type, Object value) {
        this.type = type;
        this.value = value;
    }
}
