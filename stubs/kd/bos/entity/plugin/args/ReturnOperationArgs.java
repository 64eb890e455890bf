// Stand-in for the host platform's return-operation event.
package kd.bos.entity.plugin.args;

public class ReturnOperationArgs {
}
