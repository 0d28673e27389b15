/*
 * Fixed process exit statuses, returned as int by command handlers such as the config subcommands.
 */
package cn.telvelin.coding;

/**
 * 退出码约定。退出码分明可让脚本判定失败类别。
 */
public final class ExitCodes {
    /**
     * Zero is the only success value.
     */
    public static final int OK = 0;
    /** 参数错误 / 未知子命令。 */
    public static final int USAGE = 2;
    /** 模型调用错误。 */
    public static final int MODEL = 3;
    /** 工具调用被拒绝。 */
    public static final int TOOL_REJECTED = 4;
    /** 超时。 */
    public static final int TIMEOUT = 5;
    /** 内部错误。 */
    public static final int INTERNAL = 6;

    private ExitCodes() {}
}
