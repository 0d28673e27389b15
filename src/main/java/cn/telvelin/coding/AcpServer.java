package cn.telvelin.coding;

/**
 * 旧名兼容壳：{@code AcpServer.run} 直接转交 {@link McpStdioServer#run}。
 *
 * @deprecated 旧名；实现已迁至 {@link McpStdioServer}
 */
@Deprecated
public final class AcpServer {
    private AcpServer() {
    }

    /**
     * Delegates unchanged; the return value is McpStdioServer's exit status as is.
     */
    public static int run(Config config) {
        return McpStdioServer.run(config);
    }
}
