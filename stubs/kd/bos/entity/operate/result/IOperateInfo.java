/*
 * Stand-in for the host platform's message about one bill of an operation.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();

    Object getPkValue();

    String getTitle();
}
