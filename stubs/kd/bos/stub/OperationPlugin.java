/*
 * Part of the host stand-in: an operation plug-in of the project, named in forms.json among an
 * operation's types as "plugin:CLASS". The host asks each plug-in of the operation to validate every
 * row first (a row one refuses is left alone, the text its error), then runs the types in turn on the
 * rows that passed, the plug-in's execute where it stands.
 */
package kd.bos.stub;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public interface OperationPlugin {

    /** Why the row may not take the operation, or null. */
    default String validate(String operateKey, DynamicObject row, OperateOption option) {
        return null;
    }

    /** The operation's work on a row that passed. */
    default void execute(String operateKey, DynamicObject row, OperateOption option) {
    }
}
