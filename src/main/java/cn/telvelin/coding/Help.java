/*
 * Supplies the command-line help text for the program. top() builds the full usage listing on each
 * call by filling its single %s slot with Main.version(). A static initializer fills TOPICS once,
 * at class initialization, with one text block per command name. After that, topic() and
 * hasTopic() only read the map. Because the JVM finishes class initialization before any static
 * method of the class can run, every lookup sees the fully populated map.
 */
package cn.telvelin.coding;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * CLI help text: the top-level usage listing and per-command help topics.
 */
final class Help {

    /**
     * The private constructor blocks instantiation, because every member is static and the class
     * holds no per-instance state.
     */
    private Help() {
    }

    /**
     * Builds a new string on each call, so the version is read from Main.version() each time
     * rather than cached. The whole template is one format string, so a literal percent sign added
     * anywhere in it must be written as %%. Otherwise formatted() would treat it as a conversion
     * and throw, or it would consume the version argument in the wrong place.
     */
    static String top() {
        // The outer parentheses make formatted() apply to the whole concatenation. Without them it
        // would bind only to the last literal, and the %s in this first line would be printed as
        // is. The text holds exactly one %s, which matches the single argument passed.
        return ("moe-coding %s — 纯 Java 25 命令行编程 agent\n" +
                "\n" +
                "一个进程级独立、算力源独立配置的 headless 编程 agent；兼容 kimi `-p` 与 dsh headless\n" +
                "两套调用面，git 走直接 JGit API（禁止 shell out），并提供 arkcli 风格的登录 / 配置 /\n" +
                "模型 / 用量管理命令。\n" +
                "\n" +
                "USAGE:\n" +
                "  moe-coding -p \"<任务>\" [flags]            kimi -p 兼容：单条 headless\n" +
                "  moe-coding run \"<任务>\" [flags]         dsh headless 兼容：stderr 推理流 + stdout 答案\n" +
                "  moe-coding <command> [subcommand] [flags]\n" +
                "  moe-coding help <command>                 查看某条命令的详细帮助\n" +
                "\n" +
                "EXAMPLES:\n" +
                "  moe-coding -p \"给这个仓库加一个冒烟测试\"\n" +
                "  moe-coding run \"修复登录页的空指针\" --yolo --max-rounds 20\n" +
                "  moe-coding --mock handoff HANDOFF.md\n" +
                "  moe-coding auth login                                  # 桌面浏览器登录算力源（本地回调页）\n" +
                "  moe-coding auth login --server http://localhost:8000   # 登录/绑定本地 moe-server\n" +
                "  moe-coding auth login --no-browser                     # 无头/SSH：两段式登录\n" +
                "  moe-coding models list\n" +
                "  moe-coding usage --days 7\n" +
                "  moe-coding session list\n" +
                "  moe-coding chat                                        # 交互式 TUI（工具审批 + checkpoint 回滚）\n" +
                "\n" +
                "执行面（agent）:\n" +
                "  run                 headless 运行任务（显式子命令形式）\n" +
                "  -p, --prompt        同上（kimi 兼容面，非子命令形式）\n" +
                "  chat                无入参=交互式 TUI（REPL：工具审批 + /checkpoint 回滚）；\n" +
                "                      有入参=单轮直连（无工具，校验算力源连通）\n" +
                "  handoff             读 HANDOFF 交接物，隔离上下文自治执行，输出单行 JSON\n" +
                "  acp                 ACP server over stdio（Agent Client Protocol：会话/流式/权限审批）\n" +
                "  mcp                 MCP server over stdio（initialize/tools/list/tools/call；OpenClaw `mcp add` 入口）\n" +
                "  web                 内置 Web 服务（最小状态页 + /health）\n" +
                "\n" +
                "认证:\n" +
                "  auth login          登录算力源（API key）或绑定 --server 指定的 moe-server\n" +
                "  auth status         查看当前登录/凭证状态（敏感字段掩码）\n" +
                "  auth whoami         当前身份（server 用户 / 算力源类型）\n" +
                "  auth apikey         直接配置/查看算力源 API key\n" +
                "  auth logout         清除本地登录凭证\n" +
                "\n" +
                "配置与算力源:\n" +
                "  config              查看 / get / set / path / import 配置\n" +
                "  provider            add / list / remove / catalog / use / show / test 算力源\n" +
                "  models              list / search / test 模型（OpenAI 兼容 /v1/models）\n" +
                "  resources           当前 profile 可用端点与算力源总览\n" +
                "  doctor              环境与配置自检（含连通探测）\n" +
                "\n" +
                "会话:\n" +
                "  session             list / info / search / resume 会话\n" +
                "  export              导出会话为 JSONL\n" +
                "  fork                分叉会话\n" +
                "\n" +
                "用量与维护:\n" +
                "  usage               本地会话 token 用量与成本估算（非云端账单）\n" +
                "  import              从 LLM_* 环境变量导入算力源\n" +
                "  upgrade             版本与升级通道信息\n" +
                "\n" +
                "FLAGS（常用，headless 执行面）:\n" +
                "  -m, --model <m>          模型 alias（默认取配置 default_model）\n" +
                "  -S, --session [id]       恢复会话；-c, --continue 继续最近会话\n" +
                "      --output-format f    text | stream-json（默认 text）\n" +
                "      --print, --json      输出单行结构化 JSON\n" +
                "      --yolo | --auto | --plan   权限模式（--plan 只读）\n" +
                "      --mock               内置 mock 算力源（无网络验证 agent loop）\n" +
                "      --add-dir <dir>      追加允许工作目录（可重复）\n" +
                "      --skills-dir <dir>   追加技能目录（可重复）\n" +
                "      --max-rounds <n>     ReAct 轮次上限（默认 50）\n" +
                "      --concurrency <n>    同轮只读工具并发上限（默认 4）\n" +
                "      --cmd-timeout <s>    子进程超时秒数（默认 120）\n" +
                "      --tool-timeout <s>   单次工具调用墙钟上限（默认 300；0=不限）\n" +
                "      --sandbox <档位>     off|read-only|workspace-write|danger-full-access（本地命令沙箱；默认 off）\n" +
                "      --max-retries <n>    LLM 可重试错误额外重试次数（默认 3，0=关闭）\n" +
                "      --no-summary-compaction\n" +
                "                           关闭摘要式压缩层（保留启发式两层）\n" +
                "      --hooks <文件>       hooks 配置路径覆盖（默认 ~/.moe-coding/hooks.json + 项目 .moe-coding/hooks.json）\n" +
                "      --permissions <文件> 权限规则文件覆盖（默认 ~/.moe-coding/permissions.json + 项目同名文件）\n" +
                "\n" +
                "GLOBAL FLAGS（管理面通用）:\n" +
                "      --api-key <key>          算力源 API key 覆盖 / 登录直配\n" +
                "      --base-url <url>     算力源 endpoint 覆盖\n" +
                "      --server <url>       登录/绑定的 moe-server 地址（如 http://localhost:8000）\n" +
                "      --provider <id>      指定 catalog 预设（deepseek/kimi/glm/qwen/ark-plan/minimax/openrouter/...，`provider catalog` 看全量）\n" +
                "      --format f           管理面输出：table（默认）| json\n" +
                "      --no-browser         无头/SSH 两段式登录（打印授权 URL，--code 喂回）\n" +
                "      --code <code>        两段式登录 Phase 2 的授权码\n" +
                "      --stdin              从标准输入读 API key / token（CI 友好）\n" +
                "      --no-verify          登录后跳过连通探测\n" +
                "  -h, --help               查看帮助\n" +
                "  -v, --version            查看版本\n" +
                "\n" +
                "退出码: 0 完成 / 2 用法 / 3 模型调用失败 / 4 工具被拒 / 5 超时 / 6 内部错误\n" +
                "\n" +
                "用 \"moe-coding help <command>\" 查看命令详细帮助，例如 \"moe-coding help auth\"。\n"
               ).formatted(Main.version());
    }

    /** command name -> help block. */
    private static final Map<String, String> TOPICS = new LinkedHashMap<>();

    static {
        // TOPICS must be declared above this static block: the puts run in source order during
        // class initialization and need the map to already exist. Lookups are exact and
        // case-sensitive on these keys, so "auth" matches but "Auth", "-p" or "--version" do not.
        // The LinkedHashMap keeps this insertion order for any iteration. Each text block drops
        // the indentation shared with its closing delimiter, so "用法:" starts at column zero and
        // the usage lines keep their two-space indent. Every block ends with a newline because the
        // closing delimiter sits on its own line.
        TOPICS.put("run", """
                用法:
                  moe-coding run "<任务>" [flags]
                  moe-coding -p "<任务>" [flags]

                headless 执行一条任务：ReAct agent loop（多轮推理 + 工具调用 + 权限门）。
                run 形式：推理/工具事件走 stderr，最终答案走 stdout（dsh 兼容）；
                -p 形式：kimi 兼容面。--print/--json 时只输出单行结构化 JSON。

                示例:
                  moe-coding run "把 utils.py 里的中文注释改成英文"
                  moe-coding -p "跑测试并修掉失败项" --yolo
                  moe-coding --plan run "分析这次线上事故的可能原因"
                  moe-coding -S a1b2c3d4 -p "继续上次的重构"

                FLAGS:
                  -m, --model <m>          指定模型
                  -S, --session [id]       恢复指定会话（无 id 取最近）
                  -c, --continue           继续最近会话
                      --output-format f    text | stream-json
                      --print, --json      单行 JSON：status/result/error/model/durationMs/rounds/tokens/...
                      --yolo | --auto | --plan
                      --mock               mock 算力源
                      --patch <yml>        patch 层（mode/model/approval.policy 等）
                      --max-rounds <n>     轮次上限（默认 50）
                      --concurrency <n>    同轮只读工具并发（默认 4，1=串行）
                      --parallel-writes    允许写/执行类并发（默认互斥）
                      --cmd-timeout <s>    run_cmd 超时（默认 120）
                      --tool-timeout <s>   单次工具调用上限（默认 300）
                      --repeat-threshold <n> 重复调用提醒阈值（默认 3，0=关）
                      --sandbox <档位>     off|read-only|workspace-write|danger-full-access（本地命令沙箱；默认 off）
                      --max-retries <n>    LLM 可重试错误额外重试次数（默认 3，0=关闭）
                      --no-summary-compaction
                                           关闭摘要式压缩层（保留启发式两层）
                      --hooks <文件>       hooks 配置路径覆盖（默认 ~/.moe-coding/hooks.json + 项目 .moe-coding/hooks.json）
                      --permissions <文件> 权限规则文件覆盖（默认 ~/.moe-coding/permissions.json + 项目同名文件）
                      --add-dir <dir>      追加允许目录（可重复）
                      --skills-dir <dir>   追加技能目录（可重复）
                      --agent <name>       选 agent 档案（~/.moe-coding/agents/<name>.md）
                      --agent-file <path>  从文件加载 agent 档案
                      --lsp-config <path>  LSP 配置（默认 ~/.moe-coding/lsp.json）
                      --gpg-sign           提交走 GPG 签名
                      --no-gpg-sign        提交不签名（默认）
                """);

        // Unlike top(), these blocks are never passed through formatted(), so any percent sign in
        // them would print literally and no version appears in them.
        TOPICS.put("chat", """
                用法:
                  moe-coding chat "<prompt>" [-m model]

                无入参 = 交互式 TUI（REPL）：逐轮对话带工具调用与审批；写/编辑文件前
                展示彩色 diff 预览（- 旧 / + 新）再 y/n/a 作答，写文件前自动建 checkpoint，
                /checkpoint rollback 可回滚；管道（非终端）模式不输出 diff，行协议可脚本化。
                有入参 = 单轮直连（无工具、不写会话，用于快速验证算力源连通与鉴权）。

                交互模式命令: /help /exit /clear /model [名] /session /checkpoint list|rollback N

                示例:
                  moe-coding chat                       # 进入交互 TUI
                  moe-coding chat "用一句话介绍你自己"   # 单轮直连验证算力源
                  moe-coding --api-key sk-xxx chat "ping"
                """);

        // Keyed as "handoff". The file argument shown in the usage is only text here; this class
        // does no argument parsing or validation.
        TOPICS.put("handoff", """
                用法:
                  moe-coding handoff <HANDOFF.md> [flags]

                读交接物全文作为任务注入，边界禁令进 system prompt；隔离上下文（不读写既有会话库），
                完成后输出单行结构化 JSON（result 含「做了什么 + 改了哪些文件 + 验证结果」）。

                示例:
                  moe-coding --mock handoff HANDOFF.md
                  moe-coding handoff HANDOFF.md --print
                """);

        // The flags listed for acp are descriptive text only. Nothing in this class checks them
        // against what the acp command actually accepts.
        TOPICS.put("acp", """
                用法:
                  moe-coding acp [flags]

                真 ACP（Agent Client Protocol）server over stdio：initialize / session/new /
                session/prompt（流式 session/update）/ session/cancel + session/request_permission
                权限审批 + fs/* 桥。供 Zed / OpenClaw ACP harness 接入。

                FLAGS:
                  --add-dir <dir>      追加允许目录
                  --region <r>         区域透传（harness 约定）
                  --login              登录握手标记（harness 约定）
                  --port <n>           备用传输端口（默认 stdio）
                """);

        // Stored under "mcp". topic("mcp") returns this block as written, including its trailing
        // newline.
        TOPICS.put("mcp", """
                用法:
                  moe-coding mcp [flags]

                正规 MCP server over stdio：initialize / tools/list / tools/call / health / shutdown。
                OpenClaw `mcp add` 的入口；工具按 LOW/MID/HIGH 分级并携带 MCP 安全注解。

                FLAGS:
                  --add-dir <dir>      追加允许目录

                Windows 启动器：moe-coding-acp.cmd（缺 jar 时自动重新打包）。
                """);

        // A short block. Callers that print topic output get exactly these lines, with no header
        // or version added.
        TOPICS.put("web", """
                用法:
                  moe-coding web [--port <n>]

                内置最小 Web 服务：状态页 + /health 探针。默认端口见配置（可用 --port 覆盖）。
                完整前端 UI 在 moe-server / moe-desktop，本服务只做轻量状态面。
                """);

        // The longest topic. Its lines keep their relative indentation after the common prefix is
        // stripped, so the continuation lines under each login method stay aligned in the output.
        TOPICS.put("auth", """
                用法:
                  moe-coding auth login   [--server <url>] [--provider <id>] [flags]
                  moe-coding auth status  [--format json|table]
                  moe-coding auth whoami
                  moe-coding auth apikey  [--api-key <key> | --stdin] [--base-url <url>] [--provider <id>]
                  moe-coding auth logout  [--purge-key] [--yes]

                管理两类本地凭证（统一存于 ~/.moe-coding/，明文不落日志、回显一律掩码）：
                  1) 算力源（OpenAI 兼容 endpoint + API key）——登录后写入 config.properties 并激活；
                  2) moe-server 会话（--server）——JWT/匿名令牌存于 auth.properties，供后续绑定使用。

                登录方式:
                  auth login                       桌面环境：起本地一次性回调页并自动打开桌面浏览器，
                                                   在页面里选预设/填 key 提交即完成（默认登录后做连通探测）。
                  auth login --provider deepseek   直接选定算力源预设（deepseek/kimi/glm/qwen/ark-plan/...，`provider catalog` 看全量）。
                  auth login --server http://localhost:8000
                                                   浏览器打开/引导登录 moe-server；standalone 未配飞书时
                                                   自动落地匿名令牌（本地免登录），无需手贴。
                  auth login --no-browser          无头/SSH 两段式（同 HOME 接力，pending 10 分钟有效）：
                                                     Phase 1 打印 authorize_url 与 next_command 后退出；
                                                     在任意设备完成授权，复制授权码；
                                                     Phase 2 用 --code <授权码> 喂回完成登录。
                  auth login --api-key <key> --base-url <url> [--model <m>]
                                                   非交互直配（CI）；加 --stdin 从标准输入读 key。

                FLAGS:
                  --server <url>       绑定的 moe-server 实例
                  --provider <id>      catalog 预设 id（见 `provider catalog`）
                  --api-key <key>          直接提供 API key
                  --base-url <url>     直接提供 endpoint
                  --no-browser         两段式（agent/沙箱/SSH）
                  --code <code>        Phase 2 授权码（必须与 --no-browser 同时使用）
                  --stdin              从 stdin 读 key/token（不进 shell 历史）
                  --no-verify          登录后跳过连通探测
                  --yes                logout 等破坏性操作不交互确认

                说明:
                  - 两段式两阶段必须在同一运行环境（同一 HOME / 同一持久化卷）完成。
                  - auth logout 默认只清 server 会话与登录元数据；加 --purge-key 一并删除算力源 key。
                  - 忘记 key / 怀疑泄露：重新 `auth login` 覆盖，或 `auth logout --purge-key`。
                """);

        // Only the bare name "config" is a key. A lookup for "config import" or "config set"
        // returns null; those subcommands are covered only inside this block's text.
        TOPICS.put("config", """
                用法:
                  moe-coding config                 查看生效配置（默认，等同 config show）
                  moe-coding config show
                  moe-coding config get <key>       读单项（apiKey 自动掩码）
                  moe-coding config set <key> <v>   写单项（白名单键）
                  moe-coding config path            打印配置文件路径
                  moe-coding config import          从 LLM_SOURCES / LLM_BASE_URL / LLM_MODEL / LLM_API_KEY 导入

                可写键（白名单）:
                  baseUrl, model, apiKey, activeProvider,
                  telvelin.coding.roundsCap, telvelin.coding.cmdTimeoutSec,
                  telvelin.coding.toolConcurrency, telvelin.coding.toolTimeoutSec,
                  telvelin.coding.repeatThreshold, telvelin.coding.mode,
                  telvelin.coding.parallelWrites, telvelin.coding.readOnly, telvelin.coding.mock,
                  telvelin.coding.priceInPerMtok, telvelin.coding.priceOutPerMtok

                优先级: 环境变量 (MOE_CODING_*) > config.properties > 内置默认。

                示例:
                  moe-coding config set model deepseek-chat
                  moe-coding config set telvelin.coding.roundsCap 20
                  MOE_CODING_API_KEY=xxx moe-coding config get apiKey
                """);

        // Keyed "provider". The example lines are plain text, so the sample key string in them is
        // never read or used by this class.
        TOPICS.put("provider", """
                用法:
                  moe-coding provider list
                  moe-coding provider catalog
                  moe-coding provider add <url> [model] [name]
                  moe-coding provider use <catalog-id|provider-id>
                  moe-coding provider show [id]
                  moe-coding provider test [id]
                  moe-coding provider remove <id>

                算力源（OpenAI 兼容 endpoint）管理。catalog 为内置预设，add/use 落到
                ~/.moe-coding/config.properties 的 provider.<id>.* 并可用 activeProvider 激活。

                示例:
                  moe-coding provider catalog
                  moe-coding provider use deepseek
                  moe-coding provider add https://api.deepseek.com/v1 deepseek-chat 工作号
                  echo sk-xxx | moe-coding provider add https://api.deepseek.com/v1 deepseek-chat --stdin
                  moe-coding provider test            # 探测当前激活源
                """);

        // Stored under "models"; a lookup for the singular "model" finds no entry and returns
        // null.
        TOPICS.put("models", """
                用法:
                  moe-coding models list [--provider <id>] [--format json|table]
                  moe-coding models search <关键词>
                  moe-coding models test [<model>]

                list/search 走 OpenAI 兼容 GET <base-url>/models；test 用最小工具调用请求探测
                当前生效源（连通 + 工具调用 schema）。个别套餐端点（如 Agent Plan 网关）不支持
                /v1/models 时会如实报错——此时用 `moe-coding models test <套餐内模型名>`。

                示例:
                  moe-coding models list
                  moe-coding models search kimi
                  moe-coding models test deepseek-chat
                """);

        // Keyed "resources". Like every entry here, the value is a non-null text block, which is
        // what keeps hasTopic and topic consistent with each other.
        TOPICS.put("resources", """
                用法:
                  moe-coding resources [--format json|table]

                当前 profile 的端点/算力源总览：内置 catalog、已配置 provider、当前激活源与
                登录状态（等价 arkcli resources）。
                """);

        // Keyed "doctor". The --mock flag mentioned here is text only, independent of how the
        // global --mock flag is handled elsewhere.
        TOPICS.put("doctor", """
                用法:
                  moe-coding doctor [--mock]

                环境与配置自检：Java/工作区/技能加载/算力源配置 + 真实连通探测（自动降级链
                deepseek → ollama 会逐一探测）。所有排障的默认入口。
                """);

        // The block for "session". Its lines are printed in exactly the order written, since a
        // text block preserves line order verbatim.
        TOPICS.put("session", """
                用法:
                  moe-coding session list
                  moe-coding chat                                        # 交互式 TUI（工具审批 + checkpoint 回滚）
                  moe-coding session info [id]
                  moe-coding session search <关键词> [limit]
                  moe-coding session resume [id]

                会话库在 ~/.moe-coding/sessions（JSONL）。id 缺省取最近会话。
                相关：export（导出 JSONL）、fork（分叉）、运行时 -S/-c 恢复。
                """);

        // "export" has its own key, separate from "session", so help for it is looked up directly
        // by that name.
        TOPICS.put("export", """
                用法:
                  moe-coding export [id]

                导出会话为 moe-coding-session-<id>.jsonl（id 缺省取最近）。
                """);

        // "fork" is likewise a standalone key rather than a session subcommand in this map.
        TOPICS.put("fork", """
                用法:
                  moe-coding fork [id]

                分叉一份会话（复制消息历史，分配新 id），原会话不变。id 缺省取最近。
                """);

        // Keyed "usage". Literal asterisks in the text are printed as is; nothing here renders
        // markup.
        TOPICS.put("usage", """
                用法:
                  moe-coding usage [--days <n>] [--start YYYY-MM-DD] [--end YYYY-MM-DD] [--format json|table]

                本地会话库的 token 用量汇总（prompt / completion / 合计，按会话列）；
                配置 MOE_CODING_PRICE_IN / MOE_CODING_PRICE_OUT（每百万 token 单价）后附成本估算。

                注意：这是**本地统计**（基于会话 JSONL 的 usage 账），不是云端账单。
                """);

        // Two usage forms are described, but only "import" is a key. Asking for help on "config
        // import" returns null, while "config" returns the config block.
        TOPICS.put("import", """
                用法:
                  moe-coding import
                  moe-coding config import

                从环境变量一键导入算力源到 ~/.moe-coding/config.properties：
                  LLM_SOURCES=[{"url":"...","key":"..."}, ...]（可多源）
                  或 LLM_BASE_URL + LLM_MODEL + LLM_API_KEY（单源）
                """);

        // Only "upgrade" is a key. The alias "update" named in this text has no entry, so
        // topic("update") returns null and hasTopic("update") returns false.
        TOPICS.put("upgrade", """
                用法:
                  moe-coding upgrade
                  moe-coding update

                显示当前版本与升级通道信息（快照构建无内置自动升级；用 `mvn package` 重新构建）。
                """);

        // "login" has its own entry, so help for it resolves even though the text points users to
        // "auth login".
        TOPICS.put("login", """
                用法:
                  moe-coding login

                已废弃的占位入口，保留兼容；请使用功能完整的 `moe-coding auth login`。
                """);

        // Only the word "version" is a key. The flag spellings --version and -v shown in the text
        // are not keys, so they do not resolve through topic().
        TOPICS.put("version", """
                用法:
                  moe-coding version
                  moe-coding --version
                  moe-coding -v

                打印 moe-coding 版本号。
                """);

        // The "help" key lets "help help" resolve to this block. Any other unknown name still
        // yields null from topic().
        TOPICS.put("help", """
                用法:
                  moe-coding help [<command>]

                不带参数等价 --help；带命令名打印该命令的详细帮助。
                """);
    }

    /** Detailed help for one command, or null when the topic is unknown. */
    static String topic(String name) {
        // Delegates to LinkedHashMap.get, which returns null both for names never put and for a
        // null name, since the map type accepts null lookups without throwing. For example,
        // topic("auth") returns the auth block, and topic("Auth") returns null.
        return TOPICS.get(name);
    }

    /**
     * Reports whether a detailed block exists for the name. Because every stored value is a
     * non-null text block, a true result here guarantees that topic() returns non-null for the
     * same name.
     */
    static boolean hasTopic(String name) {
        // The explicit null check returns false for a null name before the map is consulted. For
        // example, hasTopic(null) and hasTopic("update") are false, while hasTopic("upgrade") is
        // true.
        return name != null && TOPICS.containsKey(name);
    }
}
