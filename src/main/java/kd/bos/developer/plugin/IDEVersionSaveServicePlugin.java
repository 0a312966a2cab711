/*
 * After the save transaction, finds the first saved entity whose islatest is "1" and sets
 * fislatest to 0 on every other row of t_gptas_ideaplugin. Only that row can keep the latest flag;
 * if no saved entity is flagged, nothing is updated.
 */
package kd.bos.developer.plugin;

import java.sql.Types;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class IDEVersionSaveServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads islatest onto the operation's entities so the check in endOperationTransaction can
        // read it.
        e.getFieldKeys().add("islatest");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String pkid = null;
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities){
            if ("1".equals(dynamicObject.getString("islatest"))){
                pkid = dynamicObject.getPkValue().toString();
                break;
            }
        }
        if (pkid != null){
            SqlParameter[] params = new SqlParameter[2];
            params[0] = new SqlParameter("fislatest", Types.BIGINT, 0);
            params[1] = new SqlParameter("pkid", Types.BIGINT, pkid);
            // The "!=" condition clears the flag on every other row, including any other entity in
            // this save that was also flagged.
            DB.execute(DBRoute.of("sys"), "update t_gptas_ideaplugin set fislatest = ?  where fid != ?", params);
        }
    }
}
