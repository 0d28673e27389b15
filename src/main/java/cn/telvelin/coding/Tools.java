package cn.telvelin.coding;

import cn.telvelin.coding.git.CodingGit;
import cn.telvelin.coding.git.CodingGitRemote;
import cn.telvelin.coding.json.Json;
import cn.telvelin.coding.lsp.LspBridge;
import cn.telvelin.coding.mcp.McpBridge;
import cn.telvelin.coding.screen.DesktopBridge;
import cn.telvelin.coding.screen.RobotBridge;
import cn.telvelin.coding.shell.ProcessBridge;
import cn.telvelin.coding.ssh.SshBridge;
import cn.telvelin.coding.web.JcefBridge;
import cn.telvelin.coding.web.WebFetchBridge;

import java.io.BufferedReader;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * 工具执行层：文件读写 / git / 命令 / subagent / MCP / SSH / 桌面 / Web / LSP。
 *
 * <p>约定：
 * <ul>
 *   <li>访问路径必须 normalize 并校验在 allowedDirs（workdir + --add-dir）内，防越界/路径逃逸。
 *   <li>操作先经权限规则与 {@link PermissionGate} 仲裁，run_cmd 命令内容也交 gate 仲裁。
 *   <li>readOnly 模式下写操作只回显不执行。
 *   <li>子代理递归深度 env MOE_CODING_DEPTH ≥1 拒绝。
 *   <li>工具结果超阈值落盘并返回引用。
 *   <li>出错返回 {@code "[error] ..."} / {@code "[denied] ..."}。
 * </ul>
 */
public final class Tools {

  /**
   * Upper bound on the read_file result buffer; the check happens after a line is appended, so a
   * result can exceed this by up to one line plus the truncation marker.
   */
  private static final int READ_MAX = 20000;
  /**
   * Applied separately to stdout and stderr in runShell, so one command result can carry up to
   * twice this many characters before the general capWithSpill limit applies.
   */
  private static final int CMD_OUT_MAX = 12000;

  private final Config config;
  /**
   * Built from the mode string in config plus the readOnly flag; execute asks it about every call
   * after the deny rules have passed.
   */
  private final PermissionGate gate;
  /**
   * Loaded once from config; execute checks its deny side before the gate and its allow side only
   * after the gate has refused.
   */
  private final PermissionRules rules;
  /**
   * Base for relative paths in resolve and normalizeCandidate, and the default directory for git,
   * run_cmd and subagent calls.
   */
  private final Path workdir;
  /**
   * Loaded once at construction and used by skill_read; the static systemPrompt(Config) overload
   * loads its own copy instead.
   */
  private final Skills skills;
  /** 当前会话 id。 */
  private String sessionId;
  /** 外部 MCP 桥；无配置时为 empty 哨兵。 */
  private McpBridge mcp = McpBridge.empty();

  /** 后台作业（懒建，会话变化时重建）。 */
  private Jobs jobs;
  /**
   * Session id the current Jobs was built for; jobs() compares it with sessionId and builds a new
   * registry on mismatch, which also covers a change between null and a non-null id.
   */
  private String jobsSession;

  /** jobs/ssh/lsp 懒加载的状态守卫（懒建逻辑非原子）。 */
  private final Object stateLock = new Object();

  /** sandbox 生效提示只回显一次，避免污染各工具输出。 */
  private final AtomicBoolean sandboxNoteShown = new AtomicBoolean(false);

  /** SSH 连接池（懒建；连接重，建一次复用）。 */
  private SshBridge ssh;

  /** LSP bridge（懒建；进程重，建一次复用）。 */
  private LspBridge lsp;

  /** 账户会话（web_search 服务端代搜用）：null=无本机会话；否则为两元素数组。 */
  private String[] accountSession;
  /**
   * Set on the first lookup even when it fails, so a missing or unreadable local session is not
   * looked up again for the life of this instance.
   */
  private boolean accountSessionChecked;

  /** 账户会话懒解析：有本机会话即返回，供 web_search 走服务端代搜；否则 null 回落直连。 */
  private String[] accountSearchSession() {
    // A null accountSession after the first check means no session; it is returned as is and
    // web_search falls back to its other providers.
    if (accountSessionChecked) return accountSession;
    // Marked before the try so an exception from loading still counts as checked.
    accountSessionChecked = true;
    try {
      String[] s = new AuthStore().loadServer();
      // The stored record needs at least four elements with non-blank first and fourth entries;
      // only those two are kept, in that order, as the two-element result.
      if (s != null && s.length >= 4 && !s[0].isBlank() && !s[3].isBlank()) {
        accountSession = new String[] {s[0], s[3]};
      }
    } catch (Exception ignored) {}
    return accountSession;
  }

  /** SSH 池懒加载。 */
  private SshBridge ssh() {
    // The null check and the load happen under one lock, so concurrent callers cannot create two
    // SSH pools.
    synchronized (stateLock) {
      if (ssh == null) ssh = SshBridge.load(config);
      return ssh;
    }
  }

  /** LSP bridge 懒加载。 */
  private LspBridge lsp() {
    // Same locked check-then-create as ssh(), so a single LSP bridge process set is shared by all
    // calls.
    synchronized (stateLock) {
      if (lsp == null) lsp = LspBridge.load(config);
      return lsp;
    }
  }

  /** 收尾：关闭 SSH 连接池与 LSP 进程。 */
  public void closeAux() {
    // Only bridges that were already created are closed; calling this does not trigger the lazy
    // loaders.
    synchronized (stateLock) {
      if (ssh != null) ssh.close();
      if (lsp != null) lsp.close();
    }
  }

  public Tools(Config config) {
    this.config = config;
    // PermissionGate.parse turns the configured mode string into the gate's mode, and the readOnly
    // flag is handed to the gate as well.
    this.gate = new PermissionGate(PermissionGate.parse(config.mode), config.readOnly);
    this.rules = PermissionRules.load(config);
    this.workdir = config.workdirPath();
    this.skills = Skills.load(config);
  }

  /** 设定当前会话 id。 */
  public void setSessionId(String id) {
    this.sessionId = id;
  }

  /** 挂上外部 MCP 桥（null 时退回 empty）。 */
  public void setMcpBridge(McpBridge mcpBridge) {
    // Replacing null with the empty sentinel lets execute and schemas call the bridge without a
    // null bridge reaching them.
    this.mcp = mcpBridge == null ? McpBridge.empty() : mcpBridge;
  }

  /** 工具 schema（内置 + 外部 MCP）。 */
  public List<Map<String, Object>> schemas() {
    // Copied into a new ArrayList because the cached built-in list is immutable; MCP schemas are
    // appended after it, so built-in tools come first.
    List<Map<String, Object>> all = new ArrayList<>(schemas(config.readOnly));
    if (mcp != null) all.addAll(mcp.toolSchemas());
    return all;
  }

  /** 权限门。 */
  public PermissionGate gate() {
    return gate;
  }

  /** 权限规则 deny 是否命中。 */
  public boolean rulesDenied(String tool, Map<String, Object> args) {
    // Passes workdir along with the tool name and arguments; execute performs the same deny check
    // itself before any tool runs.
    return rules.denies(tool, args, workdir);
  }

  /** 权限规则 allow 预授权（只读模式下不生效）。 */
  public boolean rulePreauthorized(String tool, Map<String, Object> args) {
    // The readOnly test short-circuits first, so in read-only mode allow rules are not even
    // consulted, matching the condition used inside execute.
    return !config.readOnly && rules.allows(tool, args, workdir);
  }

  private Jobs jobs() {
    synchronized (stateLock) {
      // Objects.equals treats two null ids as equal, so a session-less instance keeps one registry
      // until an id is set.
      if (jobs == null || !Objects.equals(jobsSession, sessionId)) {
        // The new registry is keyed to the current session; job ids created under an earlier
        // session are looked up in a different Jobs after a session change.
        jobs = new Jobs(config, sessionId);
        jobsSession = sessionId;
      }
      return jobs;
    }
  }

  public Config config() {
    return config;
  }

  /** 已加载技能。 */
  public Skills skills() {
    return skills;
  }

  /** 内置工具 schema 缓存（首次构建后复用，不可变列表）。 */
  private static volatile List<Map<String, Object>> schemaCache;

  /** 内置工具 schema（OpenAI 函数调用格式），首次构建后缓存。 */
  public static List<Map<String, Object>> schemas(boolean readOnly) {
    // buildSchemas does not read its readOnly argument, so the one cached list serves callers in
    // both modes.
    List<Map<String, Object>> c = schemaCache;
    if (c != null) return c;
    List<Map<String, Object>> built = buildSchemas(readOnly);
    schemaCache = built;
    return built;
  }

  /** 内置工具 schema 建表（由 schemas() 缓存）。 */
  private static List<Map<String, Object>> buildSchemas(boolean readOnly) {
    // The order of fn entries here is the order tools are presented to the model; property order
    // inside each props map is not fixed because Map.of has unspecified iteration order.
    List<Map<String, Object>> all =
        List.of(
            fn(
                "read_file",
                "读取允许目录内文本文件内容（可带 offset/limit 分段读取）",
                props(
                    Map.of(
                        "path", prop("string", "文件路径（相对工作区或允许目录内绝对路径）"),
                        "offset", prop("integer", "起始行（1 起，可省略）"),
                        "limit", prop("integer", "读取行数上限（可省略）")),
                    "path")),
            fn(
                "list_dir",
                "列出目录内容（文件名 + 是否目录）",
                props(Map.of("path", prop("string", "目录路径，缺省为工作区根")))),
            fn(
                "search_files",
                "按文件名段或内容匹配检索文件（并行遍历；默认遵守 .gitignore、跳过隐藏文件与内置忽略目录）",
                props(
                    Map.of(
                        "pattern",
                        prop("string", "检索词：含 * 或 ? 视为文件名 glob，否则对文件内容做正则匹配"),
                        "path",
                        prop("string", "起始目录，缺省为工作区根"),
                        "no_ignore",
                        prop("boolean", "true=不应用 .gitignore 与内置忽略目录（也一并搜隐藏文件）"),
                        "include_hidden",
                        prop("boolean", "true=包含点开头的隐藏文件/目录（默认跳过）")),
                    "pattern")),
            fn(
                "delete_file",
                "删除文件/目录——**移入可恢复回收站**（不用 rm）",
                props(Map.of("path", prop("string", "要删除的路径（需在允许目录内）")), "path")),
            fn(
                "move_file",
                "移动/重命名（不覆盖已存在目标）",
                props(Map.of("from", prop("string", "源路径"), "to", prop("string", "目标路径")), "from", "to")),
            fn(
                "session_query",
                "在**历史会话**里检索相关内容（跨会话；适合找以前做过什么/说过什么）",
                props(
                    Map.of(
                        "query", prop("string", "关键词（大小写不敏感）"), "limit", prop("integer", "最多返回条数（缺省 50）")),
                    "query")),
            fn(
                "skill_read",
                "读取已加载技能（SKILL.md）的全文；技能名见 system prompt 的技能摘要",
                props(Map.of("name", prop("string", "技能名，如 headless-jcef-troubleshooting")), "name")),
            fn(
                "write_file",
                "写入/覆盖允许目录内文本文件",
                props(
                    Map.of(
                        "path",
                        prop("string", "文件路径（相对工作区或允许目录内绝对路径）"),
                        "content",
                        prop("string", "完整文件内容")),
                    "path",
                    "content")),
            fn(
                "edit_file",
                "对文件做精确字符串替换（比 write 更安全）",
                props(
                    Map.of(
                        "path",
                        prop("string", "文件路径"),
                        "old_string",
                        prop("string", "被替换的精确文本（必须在文件中出现且唯一）"),
                        "new_string",
                        prop("string", "替换后的文本")),
                    "path",
                    "old_string",
                    "new_string")),
            fn(
                "multi_edit",
                "对同一文件做多处精确字符串替换（按序应用；任一处不满足即全部不落盘，原子回滚）",
                props(
                    Map.of(
                        "path", prop("string", "文件路径"),
                        "edits",
                            Map.of(
                                "type", "array",
                                "description", "编辑数组，按顺序应用：[{old_string, new_string, replace_all?}]",
                                "items",
                                    Map.of(
                                        "type", "object",
                                        "properties",
                                            Map.of(
                                                "old_string",
                                                    prop("string", "被替换的精确文本（必须唯一，除非 replace_all=true）"),
                                                "new_string",
                                                    prop("string", "替换后的文本"),
                                                "replace_all",
                                                    prop("boolean", "true=替换全部出现（缺省 false）")),
                                        "required", List.of("old_string", "new_string")))),
                    "path",
                    "edits")),
            fn("git_status", "查看工作区 git 状态（只读）", props(Map.of())),
            fn("git_diff", "查看未提交的 git 改动（只读）", props(Map.of())),
            fn(
                "git_commit",
                "暂存全部改动并提交（安全网）",
                props(Map.of("message", prop("string", "commit message")), "message")),
            fn(
                "git_clone",
                "克隆远程仓库到本地目录（纯 JGit）",
                props(Map.of("url", prop("string", "远程仓库 url"), "dest", prop("string", "本地目标目录")), "url", "dest")),
            fn("git_fetch", "从远端抓取（不合并）", props(Map.of("remote", prop("string", "远端名（默认 origin）")))),
            fn(
                "git_pull",
                "拉取远端并合并/rebase 到当前分支",
                props(
                    Map.of(
                        "remote",
                        prop("string", "远端名（默认 origin）"),
                        "branch",
                        prop("string", "远端分支（默认当前分支）"),
                        "strategy",
                        prop("string", "merge（默认）或 rebase")))),
            fn(
                "git_push",
                "把本地分支推到远端",
                props(
                    Map.of(
                        "remote", prop("string", "远端名（默认 origin）"), "branch", prop("string", "分支名（默认当前分支）")))),
            fn(
                "git_remote",
                "远端管理：list/add/remove/set-url",
                props(
                    Map.of(
                        "action",
                        prop("string", "list|add|remove|set-url"),
                        "name",
                        prop("string", "远端名"),
                        "url",
                        prop("string", "远端 url（add/set-url 用）")),
                    "action")),
            fn(
                "git_branch",
                "分支管理：list/create/delete/switch",
                props(
                    Map.of(
                        "action", prop("string", "list|create|delete|switch"), "name", prop("string", "分支名")),
                    "action")),
            fn(
                "git_tag",
                "标签管理：list/create/delete",
                props(
                    Map.of(
                        "action",
                        prop("string", "list|create|delete"),
                        "name",
                        prop("string", "标签名"),
                        "message",
                        prop("string", "annotated 标签消息（可选）")),
                    "action")),
            fn("git_log", "查看提交历史（最近 N 条）", props(Map.of("max", prop("integer", "最多返回条数（默认 20）")))),
            fn(
                "git_merge", "把指定 ref 合并进当前分支", props(Map.of("ref", prop("string", "要合并的分支/提交 ref")), "ref")),
            fn(
                "run_cmd",
                "在允许目录内执行本地命令（Java 内置 Process；支持 cwd/env/stdin/timeout）",
                props(
                    Map.of(
                        "cmdline",
                        prop("string", "shell 命令行"),
                        "cwd",
                        prop("string", "工作目录（缺省=工作区；必须在允许目录内）"),
                        "env",
                        prop("object", "追加/覆盖的环境变量，如 {\"K\":\"V\"}"),
                        "stdin",
                        prop("string", "喂给子进程的标准输入（缺省不继承 stdin）"),
                        "timeout",
                        prop("integer", "超时秒数（缺省=cmdTimeoutSec；超时杀进程树）")),
                    "cmdline")),
            fn(
                "run_bg",
                "启动本地后台作业（不阻塞，输出落会话日志文件），返回 job id",
                props(
                    Map.of(
                        "cmdline", prop("string", "shell 命令行"),
                        "cwd", prop("string", "工作目录（缺省=工作区）"),
                        "env", prop("object", "追加/覆盖的环境变量")),
                    "cmdline")),
            fn(
                "job_list",
                "列出本会话后台作业及其状态（running/exited(code)/killed）",
                props(Map.of())),
            fn(
                "job_output",
                "读取后台作业的输出（默认尾部 100 行）",
                props(
                    Map.of(
                        "id", prop("string", "作业 id，如 j1"),
                        "tail", prop("integer", "只看尾部 N 行（缺省 100）")),
                    "id")),
            fn(
                "job_kill",
                "终止后台作业（id 省略 / * / all → 终止全部），回收进程树",
                props(Map.of("id", prop("string", "作业 id（省略或 * 表示全部）")))),
            fn("subagent_list", "列出本会话的子代理任务及其状态（running/exited(code)/killed）", props(Map.of())),
            fn(
                "subagent_output",
                "读取子代理输出（默认尾部 100 行）",
                props(
                    Map.of(
                        "id", prop("string", "子代理 id，如 j2"),
                        "tail", prop("integer", "只看尾部 N 行（缺省 100）")),
                    "id")),
            fn(
                "subagent_result",
                "取已完成子代理的结构化结果（解析其单行 JSON：status/rounds/result/error）",
                props(Map.of("id", prop("string", "子代理 id")), "id")),
            fn("subagent_kill", "终止子代理任务（回收进程树）", props(Map.of("id", prop("string", "子代理 id")), "id")),
            fn("ssh_list", "列出已配置的 SSH 主机（~/.moe-coding/ssh.json；只解路径，不回密钥）", props(Map.of())),
            fn(
                "ssh_exec",
                "在远端主机执行命令（走纯 Java SSH 库，**不经 ssh 命令行**）",
                props(
                    Map.of(
                        "command", prop("string", "远端命令"),
                        "host", prop("string", "主机别名（缺省=配置里的 default）"),
                        "timeout", prop("integer", "超时秒数（缺省=cmdTimeoutSec）")),
                    "command")),
            fn(
                "ssh_upload",
                "上传本地文件到远端（SFTP）",
                props(
                    Map.of(
                        "local", prop("string", "本地文件路径（需在允许目录内）"),
                        "remote", prop("string", "远端目标路径"),
                        "host", prop("string", "主机别名（缺省=default）")),
                    "local",
                    "remote")),
            fn(
                "ssh_download",
                "从远端下载文件（SFTP）",
                props(
                    Map.of(
                        "remote", prop("string", "远端源路径"),
                        "local", prop("string", "本地目标路径（需在允许目录内）"),
                        "host", prop("string", "主机别名（缺省=default）")),
                    "remote",
                    "local")),
            fn(
                "ssh_ls",
                "列出远端目录（SFTP；含类型/大小/名称）",
                props(
                    Map.of("path", prop("string", "远端目录（缺省 .）"), "host", prop("string", "主机别名（缺省=default）")))),
            fn(
                "ssh_mkdir",
                "远端建目录（递归）",
                props(
                    Map.of("path", prop("string", "远端目录路径"), "host", prop("string", "主机别名（缺省=default）")),
                    "path")),
            fn(
                "ssh_rm",
                "远端删除（目录需 recursive=true；**远端删除不可恢复**）",
                props(
                    Map.of(
                        "path",
                        prop("string", "远端路径"),
                        "recursive",
                        prop("boolean", "true=递归删目录（缺省 false）"),
                        "host",
                        prop("string", "主机别名（缺省=default）")),
                    "path")),
            fn(
                "ssh_mv",
                "远端重命名/移动（SFTP rename）",
                props(
                    Map.of(
                        "from",
                        prop("string", "远端源路径"),
                        "to",
                        prop("string", "远端目标路径"),
                        "host",
                        prop("string", "主机别名（缺省=default）")),
                    "from",
                    "to")),
            fn("screen_size", "查当前屏幕尺寸与指针位置（无头环境返回结构化错误）", props(Map.of())),
            fn(
                "screen_capture",
                "截屏写 PNG（默认临时目录；无屏幕录制权限时会提示截图可能全黑）",
                props(
                    Map.of(
                        "path", prop("string", "输出文件路径（缺省=临时目录）"),
                        "x", prop("integer", "区域左上 x"),
                        "y", prop("integer", "区域左上 y"),
                        "w", prop("integer", "区域宽（≤0 = 全屏）"),
                        "h", prop("integer", "区域高（≤0 = 全屏）")))),
            fn(
                "mouse_move",
                "移动鼠标指针",
                props(Map.of("x", prop("integer", "目标 x"), "y", prop("integer", "目标 y")), "x", "y")),
            fn(
                "mouse_click",
                "在指定位置点击（默认左键单击）",
                props(
                    Map.of(
                        "x", prop("integer", "目标 x"),
                        "y", prop("integer", "目标 y"),
                        "button", prop("string", "left | right | middle（缺省 left）"),
                        "clicks", prop("integer", "点击次数（缺省 1）")),
                    "x",
                    "y")),
            fn(
                "key_type",
                "键入文本（纯 ASCII 逐键；含中文走剪贴板 + ⌘/Ctrl+V）",
                props(Map.of("text", prop("string", "要键入的文本")), "text")),
            fn(
                "key_press",
                "按组合键，如 `enter` / `meta+space` / `ctrl+shift+t`",
                props(Map.of("keys", prop("string", "键名或组合键")), "keys")),
            fn("desktop_windows", "列出可见应用与窗口（macOS；需辅助功能权限）", props(Map.of())),
            fn(
                "desktop_ui",
                "列出指定应用窗口的控件名（按钮/文本框/复选框…）",
                props(
                    Map.of(
                        "app",
                        prop("string", "应用名（如 Safari）"),
                        "window",
                        prop("string", "窗口序号或标题（缺省 1）")),
                    "app")),
            fn(
                "desktop_click_element",
                "按控件**名称**点按（语义级，不需要算坐标）",
                props(
                    Map.of(
                        "app", prop("string", "应用名"),
                        "element",
                        prop("string", "控件名（先用 desktop_ui 查）"),
                        "window",
                        prop("string", "窗口序号或标题（缺省 1）")),
                    "app",
                    "element")),
            fn(
                "web_status",
                "检查 JCEF 是否可用（外部 bundle 目录校验；不会自动下载）",
                props(Map.of())),
            fn(
                "web_open",
                "用 JCEF 打开 URL（进程内隐藏浏览器；需外部 CEF bundle）",
                props(
                    Map.of(
                        "url",
                        prop("string", "目标 URL"),
                        "show",
                        prop("boolean", "是否显示窗口（缺省 true；false=隐藏窗口）")),
                    "url")),
            fn(
                "web_eval",
                "在当前页面执行 JS 并**回传结果**（走 cefQuery 桥；无头场景的主力）",
                props(Map.of("js", prop("string", "JavaScript **表达式**（内部会包成 IIFE 调用）")), "js")),
            fn(
                "web_text",
                "取页面/元素文本（缺省 body；无头场景常用）",
                props(Map.of("selector", prop("string", "CSS 选择器（缺省 body）")))),
            fn(
                "web_screenshot",
                "截取当前页面渲染结果（不依赖屏幕录制权限）",
                props(Map.of("path", prop("string", "输出 PNG 路径（缺省=临时目录）")))),
            fn(
                "web_url",
                "当前页面 URL",
                props(Map.of())),
            fn("web_close", "关闭 JCEF 窗口并释放 CEF", props(Map.of())),
            fn(
                "web_fetch",
                "抓取 URL 并转纯文本（零配置，JDK HttpClient；HTML 自动去标签取正文，JSON/文本原样，二进制拒收；不依赖 CEF bundle）",
                props(
                    Map.of(
                        "url",
                        prop("string", "目标 URL（仅 http/https）"),
                        "raw",
                        prop("boolean", "true=返回原始内容（缺省 false=HTML 提取正文文本）"),
                        "timeout_s",
                        prop("integer", "超时秒数（缺省 15，上限 120）"),
                        "max_bytes",
                        prop("integer", "正文字节上限（缺省 262144，硬上限 2097152）")),
                    "url")),
            fn(
                "web_search",
                "Web 搜索：优先帐户搜索（moe-server 已配 Tavily 时由服务端代搜，key 不出服务端；桌面经 MOE_CODING_SERVER_URL/TOKEN 授权码传递，或本机 auth login --server 会话）/ MOE_CODING_TAVILY_KEY 直连；回退 DuckDuckGo（MOE_CODING_SEARCH_URL 可换自建引擎）",
                props(
                    Map.of(
                        "query", prop("string", "搜索词"),
                        "limit", prop("integer", "结果条数上限（缺省 8，最多 20）")),
                    "query")),
            fn(
                "lsp_status",
                "列出已配置的 LSP 语言服务器（含命令是否在 PATH）及启动情况",
                props(Map.of())),
            fn(
                "lsp_diagnostics",
                "取文件诊断（语法/类型错误；需已配置对应语言服务器）",
                props(
                    Map.of(
                        "path", prop("string", "文件路径（需在允许目录内）"),
                        "wait_ms", prop("integer", "等待诊断推送的毫秒数（缺省 3000）")),
                    "path")),
            fn(
                "lsp_definition",
                "跳转定义（line/col 为 1-based）",
                props(
                    Map.of(
                        "path", prop("string", "文件路径"),
                        "line", prop("integer", "行号（1-based）"),
                        "col", prop("integer", "列号（1-based）")),
                    "path",
                    "line",
                    "col")),
            fn(
                "lsp_references",
                "找引用（line/col 为 1-based）",
                props(
                    Map.of(
                        "path", prop("string", "文件路径"),
                        "line", prop("integer", "行号（1-based）"),
                        "col", prop("integer", "列号（1-based）")),
                    "path",
                    "line",
                    "col")),
            fn(
                "lsp_hover",
                "取悬浮信息（类型/文档；line/col 为 1-based）",
                props(
                    Map.of(
                        "path", prop("string", "文件路径"),
                        "line", prop("integer", "行号（1-based）"),
                        "col", prop("integer", "列号（1-based）")),
                    "path",
                    "line",
                    "col")),
            fn(
                "lsp_symbols",
                "列文件内符号（函数/类等）",
                props(
                    Map.of("path", prop("string", "文件路径")),
                    "path")),
            fn(
                "todo_write",
                "写入/覆盖本会话任务清单（计划载体）；当前清单会注入系统提示，便于多轮跟踪",
                props(
                    Map.of(
                        "items",
                        Map.of(
                            "type",
                            "array",
                            "description",
                            "清单项数组，每项 {text, status}；status ∈ pending|in_progress|completed",
                            "items",
                            Map.of(
                                "type",
                                "object",
                                "properties",
                                Map.of(
                                    "text", prop("string", "任务项文本"),
                                    "status", prop("string", "pending | in_progress | completed（缺省 pending）")),
                                "required",
                                List.of("text")))),
                    "items")),
            fn(
                "task",
                "把子任务交给隔离的 subagent（子进程自调用；background=true 则后台运行并登记可干预）",
                props(
                    Map.of(
                        "subtask", prop("string", "子任务描述"),
                        "cwd", prop("string", "子任务工作目录（缺省=当前工作区，必须在允许目录内）"),
                        "max_rounds", prop("integer", "子代理轮次上限（缺省 6）"),
                        "background", prop("boolean", "true=后台运行（需 fat jar），用 subagent_* 跟踪/干预")),
                    "subtask")));
    // The returned list is immutable; schemas() copies it before adding MCP entries, and
    // schemaCache shares this same instance across callers.
    return List.copyOf(all);
  }

  /**
   * Wraps a tool as {"type":"function","function":{name, description, parameters, level}};
   * LinkedHashMap keeps key order stable when serialised, and level is an extra key taken from
   * PermissionGate.levelHint.
   */
  private static Map<String, Object> fn(String name, String desc, Map<String, Object> parameters) {
    Map<String, Object> f = new LinkedHashMap<>();
    f.put("name", name);
    f.put("description", desc);
    f.put("parameters", parameters);
    f.put("level", PermissionGate.levelHint(name)); // 静态 level 提示
    Map<String, Object> t = new LinkedHashMap<>();
    t.put("type", "function");
    t.put("function", f);
    return t;
  }

  /**
   * When no required names are given the key is left out entirely, so props(Map.of()) yields
   * {"type":"object","properties":{}} rather than an empty required array.
   */
  private static Map<String, Object> props(Map<String, Map<String, Object>> p, String... required) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("type", "object");
    m.put("properties", p);
    if (required.length > 0) m.put("required", List.of(required));
    return m;
  }

  /**
   * Produces a JSON-schema property of the form {"type": type, "description": desc} with keys in
   * that order.
   */
  private static Map<String, Object> prop(String type, String desc) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("type", type);
    m.put("description", desc);
    return m;
  }

  /**
   * 各内置工具的 ToolAnnotations（MCP 语义提示：readOnly / destructive / idempotent / openWorld）。
   */
  public static Map<String, Map<String, Boolean>> toolAnnotations() {
    // Keys are built-in tool names in insertion order; each value is an immutable four-flag
    // Map.of. A tool added to buildSchemas gets no annotation unless an entry is also added here.
    Map<String, Map<String, Boolean>> a = new LinkedHashMap<>();
    // 只读 · 纯查询
    a.put("read_file", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("list_dir", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("search_files", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("skill_read", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("git_status", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("git_diff", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("git_log", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    // 写 · 破坏
    a.put("write_file", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", false));
    a.put("edit_file", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", false));
    a.put("multi_edit", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", false));
    a.put("git_commit", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", false));
    a.put("task", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", false));
    a.put("todo_write", Map.of("readOnlyHint", false, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    // 写 · 远端/网络副作用（抓取非破坏，其余破坏性 openWorld）
    a.put("git_clone", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", true));
    // Fetching talks to a remote (open world) but does not merge into the working tree, hence
    // non-destructive and idempotent.
    a.put("git_fetch", Map.of("readOnlyHint", false, "destructiveHint", false, "idempotentHint", true, "openWorldHint", true));
    a.put("git_pull", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", true));
    a.put("git_push", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", true));
    // 写 · 本地仓库/进程副作用
    a.put("git_merge", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", false));
    // Marked open world although add, remove and set-url only change local repository
    // configuration.
    a.put("git_remote", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", true));
    a.put("git_branch", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", false));
    a.put("git_tag", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", false));
    a.put("run_cmd", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", true));
    a.put("run_bg", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", true));
    a.put("job_list", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("job_output", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    // Killing a job that has already stopped leaves the same end state, hence idempotent while
    // still destructive.
    a.put("job_kill", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", true, "openWorldHint", false));
    a.put("session_query", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    // subagent
    a.put("subagent_list", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("subagent_output", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("subagent_result", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("subagent_kill", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", true, "openWorldHint", false));
    // SSH · 远端副作用
    a.put("ssh_list", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("ssh_exec", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", true));
    a.put("ssh_upload", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", true));
    a.put("ssh_download", Map.of("readOnlyHint", false, "destructiveHint", false, "idempotentHint", true, "openWorldHint", true));
    // 桌面 · 真实鼠/键
    a.put("screen_size", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("screen_capture", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    // Moving the pointer twice to the same coordinates leaves the same position, hence idempotent,
    // though any real movement counts as destructive.
    a.put("mouse_move", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", true, "openWorldHint", false));
    a.put("mouse_click", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", false));
    a.put("key_type", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", false));
    a.put("key_press", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", false));
    // Web / JCEF
    a.put("web_status", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("web_url", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    // Opening a page is not treated as destructive, but loading a page twice is not idempotent and
    // reaches the network.
    a.put("web_open", Map.of("readOnlyHint", false, "destructiveHint", false, "idempotentHint", false, "openWorldHint", true));
    a.put("web_eval", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", true));
    a.put("web_text", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", true));
    a.put("web_screenshot", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("web_close", Map.of("readOnlyHint", false, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("web_fetch", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", true));
    a.put("web_search", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", true));
    // LSP · 查询
    a.put("lsp_status", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("lsp_diagnostics", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("lsp_definition", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("lsp_references", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("lsp_hover", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("lsp_symbols", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    // 写 · 破坏
    a.put("delete_file", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", false));
    a.put("move_file", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", false));
    // SSH · 远端文件面
    a.put("ssh_ls", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", true));
    // Recursive directory creation on the remote is idempotent: repeating it leaves the same
    // directories.
    a.put("ssh_mkdir", Map.of("readOnlyHint", false, "destructiveHint", false, "idempotentHint", true, "openWorldHint", true));
    a.put("ssh_rm", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", true));
    a.put("ssh_mv", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", true));
    // 桌面 · 语义级
    a.put("desktop_windows", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("desktop_ui", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    a.put("desktop_click_element", Map.of("readOnlyHint", false, "destructiveHint", true, "idempotentHint", false, "openWorldHint", false));
    return a;
  }

  /** 执行一个工具，返回结果文本（不抛，错误体现在文本里）。 */
  public String execute(String name, Map<String, Object> args, boolean[] rejected) {
    // rejected is a one-element out parameter; clearing it first makes the flag describe only this
    // call.
    rejected[0] = false;
    try {
      // 权限规则 deny 为硬边界，先于权限门生效（不因模式放行）。
      if (rules.denies(name, args, workdir)) {
        rejected[0] = true;
        return "[denied] 权限规则(deny)拒绝: " + name + "（permissions.json；该规则为操作者硬边界，不随模式放行）";
      }
      // str returns null for a missing key or a null argument map, so a call with no arguments
      // still reaches the gate with a null command line.
      String cmdline = str(args, name.equals("ssh_exec") ? "command" : "cmdline");
      // The gate sees the command line of run_cmd, run_bg (cmdline) and ssh_exec (command). For
      // other tools it is null.
      boolean gateAllowed = gate.allow(name, cmdline);
      // 权限门未放行时，规则 allow 可预授权（只读模式除外）。
      if (!gateAllowed && !config.readOnly && rules.allows(name, args, workdir)) {
        gateAllowed = true;
      }
      if (!gateAllowed) {
        rejected[0] = true;
        // The refusal text names the tool, its static level hint and the current mode, and adds a
        // read-only note or a hint about --auto.
        return "[denied] 工具 '"
            + name
            + "'（"
            + PermissionGate.levelHint(name)
            + "）在当前模式 '"
            + modeName()
            + "' 下被权限门拒绝。"
            + (config.readOnly ? "（只读模式）" : "（headless 下危险/高权限操作需 --auto 显式放行）");
      }
      // 外部 MCP 工具路由到桥；出错时标记 rejected。
      if (mcp != null && mcp.handles(name)) {
        McpBridge.CallOutcome o = mcp.call(name, args);
        // An MCP error still returns the bridge's text; only the rejected flag distinguishes it
        // from success.
        if (o.error()) rejected[0] = true;
        return capWithSpill(o.text());
      }
      // 内置工具结果统一经 capWithSpill 收口（超限落盘）。
      String result =
          switch (name) {
            case "read_file" -> readFile(args, rejected);
            case "list_dir" -> listDir(args, rejected);
            case "search_files" -> searchFiles(args, rejected);
            case "delete_file" -> deleteFile(args, rejected);
            case "move_file" -> moveFile(args, rejected);
            case "session_query" ->
                sessionQuery(str(args, "query"), intOrNull(args, "limit"), rejected);
            case "skill_read" -> skillRead(str(args, "name"), rejected);
            case "write_file" -> writeFile(str(args, "path"), str(args, "content"), rejected);
            case "edit_file" ->
                editFile(str(args, "path"), str(args, "old_string"), str(args, "new_string"), rejected);
            case "multi_edit" -> multiEdit(str(args, "path"), args.get("edits"), rejected);
            case "git_status" -> gitStatus(rejected);
            case "git_diff" -> gitDiff(rejected);
            case "git_commit" -> gitCommit(str(args, "message"), rejected);
            case "git_clone" -> gitClone(str(args, "url"), str(args, "dest"), rejected);
            case "git_fetch" -> gitFetch(str(args, "remote"), rejected);
            case "git_pull" ->
                gitPull(str(args, "remote"), str(args, "branch"), str(args, "strategy"), rejected);
            case "git_push" -> gitPush(str(args, "remote"), str(args, "branch"), rejected);
            case "git_remote" ->
                gitRemote(str(args, "action"), str(args, "name"), str(args, "url"), rejected);
            case "git_branch" -> gitBranch(str(args, "action"), str(args, "name"), rejected);
            case "git_tag" ->
                gitTag(str(args, "action"), str(args, "name"), str(args, "message"), rejected);
            // A missing or unparsable max falls back to 20 commits; a numeric value such as 5.9 is
            // truncated to 5 by intArg.
            case "git_log" -> gitLog(intArg(args, "max", 20), rejected);
            case "git_merge" -> gitMerge(str(args, "ref"), rejected);
            case "run_cmd" -> runShell(args, rejected, true);
            case "run_bg" -> runBg(args, rejected);
            // Job and subagent ids live in the same per-session Jobs registry, which is why
            // job_output/subagent_output and job_kill/subagent_kill call the same methods.
            case "job_list" -> jobs().list();
            case "job_output" -> jobs().output(str(args, "id"), intOrNull(args, "tail"));
            case "job_kill" -> jobs().kill(str(args, "id"));
            case "subagent_list" -> jobs().listSubagents();
            case "subagent_output" -> jobs().output(str(args, "id"), intOrNull(args, "tail"));
            case "subagent_result" -> jobs().subagentResult(str(args, "id"));
            case "subagent_kill" -> jobs().kill(str(args, "id"));
            case "ssh_list" -> ssh().describe();
            // The timeout goes through intOf, so "2.6" becomes 3 seconds and a missing value falls
            // back to cmdTimeoutSec.
            case "ssh_exec" -> ssh().exec(str(args, "host"), str(args, "command"), intOf(intOrNull(args, "timeout"), config.cmdTimeoutSec));
            // The local side goes through resolve, the write-scope check, rather than
            // resolveReadable; an out-of-bounds path throws SecurityException, which execute turns
            // into an error result. The remote path is passed on unchanged.
            case "ssh_upload" -> ssh().upload(str(args, "host"), resolve(str(args, "local")).toString(), str(args, "remote"));
            // The local download target is bounded by resolve just like an upload source; host and
            // remote path are passed to the SSH bridge unchanged.
            case "ssh_download" -> ssh().download(str(args, "host"), str(args, "remote"), resolve(str(args, "local")).toString());
            case "ssh_ls" -> ssh().ls(str(args, "host"), str(args, "path"));
            case "ssh_mkdir" -> ssh().mkdir(str(args, "host"), str(args, "path"));
            case "ssh_rm" -> ssh().rm(str(args, "host"), str(args, "path"), boolArg(args, "recursive"));
            case "ssh_mv" -> ssh().mv(str(args, "host"), str(args, "from"), str(args, "to"));
            case "screen_size" -> RobotBridge.screenSize();
            case "screen_capture" -> captureScreen(args);
            case "mouse_move" -> mouseMove(args, rejected);
            case "mouse_click" -> mouseClick(args, rejected);
            case "key_type" -> RobotBridge.type(str(args, "text"));
            case "key_press" -> RobotBridge.key(str(args, "keys"));
            case "desktop_windows" -> DesktopBridge.windows();
            case "desktop_ui" -> DesktopBridge.ui(str(args, "app"), str(args, "window"));
            case "desktop_click_element" ->
                DesktopBridge.clickElement(
                    str(args, "app"), str(args, "element"), str(args, "window"));
            case "web_status" -> JcefBridge.status(config);
            case "web_open" ->
                JcefBridge.open(config, str(args, "url"), !Boolean.FALSE.equals(args.get("show")));
            case "web_eval" -> JcefBridge.eval(str(args, "js"));
            case "web_text" -> JcefBridge.text(str(args, "selector"));
            case "web_screenshot" -> JcefBridge.screenshot(jcefShotPath(args));
            case "web_url" -> JcefBridge.currentUrl();
            case "web_close" -> JcefBridge.close();
            case "web_fetch" ->
                WebFetchBridge.fetch(
                    str(args, "url"),
                    boolArg(args, "raw"),
                    intOrNull(args, "timeout_s"),
                    intOrNull(args, "max_bytes"),
                    rejected);
            case "web_search" ->
                WebFetchBridge.search(
                    str(args, "query"), intOrNull(args, "limit"), accountSearchSession(), rejected);
            case "lsp_status" -> lsp().describe();
            case "lsp_diagnostics" ->
                lsp().diagnostics(reqPath(args, rejected), intOf(intOrNull(args, "wait_ms"), 3000));
            case "lsp_definition" ->
                lsp().definition(
                        reqPath(args, rejected),
                        reqInt(args, "line", rejected),
                        reqInt(args, "col", rejected));
            case "lsp_references" ->
                lsp().references(
                        reqPath(args, rejected),
                        reqInt(args, "line", rejected),
                        reqInt(args, "col", rejected));
            case "lsp_hover" ->
                lsp().hover(
                        reqPath(args, rejected),
                        reqInt(args, "line", rejected),
                        reqInt(args, "col", rejected));
            case "lsp_symbols" -> lsp().symbols(reqPath(args, rejected));
            case "todo_write" -> todoWrite(args.get("items"), rejected);
            case "task" ->
                taskTool(
                    str(args, "subtask"),
                    str(args, "cwd"),
                    intOrNull(args, "max_rounds"),
                    boolArg(args, "background"),
                    rejected);
            // An unknown name is reported as an error and flagged rejected; no handler runs.
            default -> {
                rejected[0] = true;
                yield "[error] 未知工具: " + name;
            }
          };
      // Built-in results share the MCP path's size cap, so any over-long result is truncated with
      // a spill reference.
      return capWithSpill(result);
    } catch (Throwable t) {
      // Catching Throwable turns SecurityException from path checks, regex syntax errors and other
      // failures into an error string, so execute returns text instead of throwing.
      rejected[0] = true;
      return "[error] 工具执行异常: " + t.getClass().getSimpleName() + ": " + t.getMessage();
    }
  }

  private String modeName() {
    // Lowercased enum name of the gate's mode, used only in the refusal message.
    return gate.mode().name().toLowerCase();
  }

  private static String str(Map<String, Object> args, String key) {
    // Any non-null value is converted with String.valueOf, so a number 5 becomes "5" and a nested
    // map becomes its toString form.
    Object v = args == null ? null : args.get(key);
    return v == null ? null : String.valueOf(v);
  }

  /** 宽松布尔解析（兼容字符串形式的 "true"/"1"/"yes"/"on"）。 */
  private static boolean boolArg(Map<String, Object> args, String key) {
    Object v = args == null ? null : args.get(key);
    if (v == null) return false;
    if (v instanceof Boolean b) return b;
    // Non-Boolean values are trimmed and lowercased, so " Yes " and "ON" are true while "0", "no"
    // and unrecognised text are false.
    String s = String.valueOf(v).trim().toLowerCase(Locale.ROOT);
    return s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on");
  }

  private Path resolve(String p) {
    if (p == null || p.isBlank()) throw new SecurityException("path 不能为空");
    Path raw = Paths.get(p);
    // Relative paths are joined to workdir before normalising, so "../x" from workdir /w becomes
    // /x and then fails the bounds check.
    Path abs = raw.isAbsolute() ? raw : workdir.resolve(raw);
    Path norm = abs.normalize();
    for (Path allowed : config.allowedDirs()) {
      Path wn = allowed.toAbsolutePath().normalize();
      // Path.startsWith compares whole name components, so /w2 is not accepted under allowed root
      // /w, while /w and /w/a/b are.
      if (norm.startsWith(wn)) return norm;
    }
    // The SecurityException propagates to the caller; execute reports it as a tool exception
    // unless a handler catches it first.
    throw new SecurityException("路径越界（限制在工作区/允许目录内）: " + p);
  }

  /** 更宽的「可读」解析：工作区/--add-dir + 本会话落盘目录与缓存目录。仅读用。 */
  private Path resolveReadable(String p) {
    if (p == null || p.isBlank()) throw new SecurityException("path 不能为空");
    Path norm = normalizeCandidate(p);
    // Checks the allowed directories plus this session's spill and cache directories, the first
    // root that contains the path wins.
    for (Path allowed : readableRoots()) {
      Path wn = allowed.toAbsolutePath().normalize();
      if (norm.startsWith(wn)) return norm;
    }
    throw new SecurityException("路径越界（限制在工作区/允许目录内）: " + p);
  }

  /** 规范化候选路径：剥 file: 前缀，相对路径拼 workdir。 */
  private Path normalizeCandidate(String p) {
    String s = stripFileScheme(p.trim());
    Path raw = Paths.get(s);
    return (raw.isAbsolute() ? raw : workdir.resolve(raw)).normalize();
  }

  /**
   * 剥 {@code file:} 协议前缀（兼容 [reference: file:///…] 形式的引用）：
   * {@code file:/abs} / {@code file:///abs} 缩为 {@code /abs}；{@code file:///C:/x}（Windows）
   * 去前导斜杠成 {@code C:/x}。
   */
  private static String stripFileScheme(String s) {
    if (!s.startsWith("file:")) return s;
    String t = s.replaceFirst("^file:/+", "/");
    // A leading slash before a drive letter is removed: "/C:/x" becomes "C:/x", which Windows
    // treats as absolute; other paths keep the slash.
    if (t.matches("^/[A-Za-z]:/.*")) t = t.substring(1);
    return t;
  }

  private List<Path> readableRoots() {
    List<Path> roots = new ArrayList<>(config.allowedDirs());
    try {
      // If spillDir succeeds and sessionCacheDir throws, the spill root stays added; if spillDir
      // throws, neither extra root is added.
      roots.add(config.spillDir(sessionId).toAbsolutePath().normalize());
      roots.add(config.sessionCacheDir(sessionId).toAbsolutePath().normalize());
    } catch (Exception ignored) {
      // 会话目录不可用：只用允许目录。
    }
    return roots;
  }

  private String readFile(Map<String, Object> args, boolean[] rejected) throws Exception {
    // Reading uses the wider readable roots, so spilled tool results and the session cache can be
    // read even outside the workspace.
    Path f = resolveReadable(str(args, "path"));
    if (!Files.isRegularFile(f)) {
      rejected[0] = true;
      return "[error] 文件不存在或不是普通文件: " + f;
    }
    int offset = intArg(args, "offset", 1);
    int limit = intArg(args, "limit", Integer.MAX_VALUE);
    // Offsets below 1 are raised to 1. With offset 5 and limit 10, start is 5 and end is 14; the
    // default limit Integer.MAX_VALUE fits easily in the long end value.
    long start = Math.max(1, offset);
    // A negative limit is clamped to 0, giving end = start - 1, so no lines are emitted but the
    // total is still counted.
    long end = start + Math.max(0, limit) - 1;
    StringBuilder sb = new StringBuilder();
    long total = 0;
    boolean truncated = false;
    // 流式逐行读，避免大文件整体读入内存；只保留 [start, end] 行，超过 READ_MAX 即截断。
    try (BufferedReader reader = Files.newBufferedReader(f)) {
      String line;
      while ((line = reader.readLine()) != null) {
        total++;
        // Out-of-range lines are skipped without breaking, so total keeps counting the whole file
        // for the footer.
        if (total < start || total > end) continue;
        sb.append(total).append(": ").append(line).append('\n');
        // Each kept line is prefixed with its 1-based number, e.g. "7: text"; the size check runs
        // after appending so the line that crosses the limit is kept.
        if (sb.length() > READ_MAX) {
          sb.append("...[truncated]");
          truncated = true;
          break;
        }
      }
      if (truncated) {
        // 数完剩余行，保持 "[共 N 行]" 脚注准确。
        while (reader.readLine() != null) total++;
      }
    }
    // The footer appears only when the file continues past end: a 100-line file read with offset 5
    // and limit 10 gets "[共 100 行]", while a full read or an offset past the last line does not.
    if (end < total) sb.append("...[共 ").append(total).append(" 行]");
    return sb.toString();
  }

  private String writeFile(String p, String content, boolean[] rejected) throws Exception {
    // The path is checked before the read-only test, so an out-of-bounds path fails even in
    // dry-run mode.
    Path f = resolve(p);
    if (config.readOnly)
      return "[dry-run] 只读模式，未实际写入 " + p + "（" + (content == null ? 0 : content.length()) + " 字符）";
    // Only null is refused; an empty string is written and leaves a zero-length file.
    if (content == null) {
      rejected[0] = true;
      return "[error] content 不能为空（如需清空文件请传空字符串）";
    }
    atomicWrite(f, content);
    return "ok: 已写入 " + p + "（" + content.length() + " 字符）";
  }

  /** 原子写：同目录临时文件 + ATOMIC_MOVE/REPLACE_EXISTING 替换，避免部分写入。 */
  private static void atomicWrite(Path f, String content) throws Exception {
    Path parent = f.getParent();
    Path dir = parent != null ? parent : Path.of(".");
    Files.createDirectories(dir);
    // The temp file sits in the target's own directory, named like ".a.txt.<random>.tmp", so the
    // final move stays on one file system.
    Path tmp = Files.createTempFile(dir, "." + f.getFileName() + ".", ".tmp");
    try {
      Files.writeString(tmp, content);
      try {
        // Copies the existing target's POSIX mode onto the temp file. Without this, replacing an
        // executable script would drop its exec bit, because createTempFile uses restrictive
        // permissions. A new file gets the mode an ordinary new file gets (umask applied).
        Path like = Files.exists(f) ? f : Files.createFile(dir.resolve(tmp.getFileName() + ".mode"));
        Set<PosixFilePermission> perms = Files.getPosixFilePermissions(like);
        // The identity test distinguishes the throwaway probe file from the target, so only the
        // probe created for a new file is deleted.
        if (like != f) Files.delete(like);
        Files.setPosixFilePermissions(tmp, perms);
      } catch (Exception ignored) {
        // 非 POSIX 文件系统
      }
      try {
        Files.move(
            tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException e) {
        // When the file system cannot move atomically, a plain replacing move is used; content was
        // already complete in the temp file.
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
      }
    } finally {
      // After a successful move the temp file no longer exists and this does nothing; after a
      // failure it removes the partial temp file.
      Files.deleteIfExists(tmp);
    }
  }

  private String editFile(String p, String oldS, String newS, boolean[] rejected) throws Exception {
    Path f = resolve(p);
    if (config.readOnly) return "[dry-run] 只读模式，未实际编辑 " + p;
    if (oldS == null || !Files.isRegularFile(f)) {
      rejected[0] = true;
      return "[error] 文件不存在: " + p;
    }
    // 空 old_string 会匹配文件开头，直接拒绝。
    if (oldS.isEmpty()) {
      rejected[0] = true;
      return "[error] old_string 不能为空字符串: " + p;
    }
    String text = Files.readString(f);
    // The first occurrence fixes the replacement position; the next check makes sure it is the
    // only one.
    int idx = text.indexOf(oldS);
    if (idx < 0) {
      rejected[0] = true;
      return "[error] old_string 在文件中未找到: " + p;
    }
    // Searching again from idx + 1 also catches overlapping matches: old_string "aa" in "aaa" is
    // found at 0 and at 1, so the edit is refused.
    if (text.indexOf(oldS, idx + 1) >= 0) {
      rejected[0] = true;
      return "[error] old_string 在文件中多次出现（请提供更精确的上下文）: " + p;
    }
    // A null new_string is treated as empty, so the matched text is deleted: replacing "foo" in "a
    // foo b" gives "a  b".
    String updated = text.substring(0, idx) + (newS == null ? "" : newS) + text.substring(idx + oldS.length());
    atomicWrite(f, updated);
    return "ok: 已编辑 " + p + "（替换 1 处，共 " + updated.length() + " 字符）";
  }

  private String listDir(Map<String, Object> args, boolean[] rejected) throws Exception {
    String p = str(args, "path");
    // An omitted path lists workdir directly; any given path goes through the wider readable-root
    // check.
    Path d = (p == null || p.isBlank()) ? workdir : resolveReadable(p);
    if (!Files.isDirectory(d)) {
      rejected[0] = true;
      return "[error] 目录不存在: " + (p == null || p.isBlank() ? workdir : p);
    }
    StringBuilder sb = new StringBuilder();
    try (Stream<Path> stream = Files.list(d)) {
      List<String> names = new ArrayList<>();
      // Names are sorted by plain String order, so uppercase names come before lowercase ones, and
      // the directory test runs afterwards per name.
      stream
          .map(x -> x.getFileName().toString())
          .sorted()
          .forEach(names::add);
      for (String n : names) {
        // The two spaces after "[dir]" make directory and file entries line up.
        sb.append(Files.isDirectory(d.resolve(n)) ? "[dir]  " : "[file] ").append(n).append('\n');
      }
      if (names.isEmpty()) sb.append("(空目录)");
    }
    // 去掉末尾换行。
    int tail = sb.length();
    // Drops the final newline so the last entry ends the text; the "(空目录)" marker has no newline
    // and is kept whole.
    return (tail > 0 && sb.charAt(tail - 1) == '\n') ? sb.substring(0, tail - 1) : sb.toString();
  }

  private String sessionQuery(String query, Integer limit, boolean[] rejected) {
    if (query == null || query.isBlank()) {
      rejected[0] = true;
      return "[error] session_query 需要 query";
    }
    // A null, zero or negative limit becomes 50.
    int max = (limit != null && limit > 0) ? limit : 50;
    SessionStore store = new SessionStore(config);
    // 默认精确匹配（全部查询词都命中）；零命中时再宽松降级（任一查询词命中）并标注。
    List<SessionStore.Hit> hits = store.search(query, max, true);
    boolean loose = false;
    // The loose retry is tried only for multi-word queries, since for one word "any word" and "all
    // words" match the same messages; "foo bar" with no exact hit retries.
    if (hits.isEmpty() && query.trim().split("\\s+").length > 1) {
      hits = store.search(query, max, false);
      // loose turns true only when the retry found something, so the header describes the match
      // mode that actually produced the hits.
      loose = !hits.isEmpty();
    }
    if (hits.isEmpty()) return "(无命中：历史会话中没有包含 \"" + query + "\" 的消息)";
    StringBuilder sb =
        new StringBuilder("命中 " + hits.size() + " 条（上限 " + max + (loose ? "；宽松匹配：任一词命中" : "；精确匹配：所有词都命中") + "）：\n");
    // Each hit is printed as "<session id>:<line>: <snippet>".
    for (SessionStore.Hit h : hits)
      sb.append(h.id()).append(':').append(h.line()).append(": ").append(h.snippet()).append('\n');
    sb.append("（可用 session info <id> 看详情，或 -S <id> 续跑）");
    return sb.toString().stripTrailing();
  }

  private Path jcefShotPath(Map<String, Object> args) {
    String p = str(args, "path");
    // With no path, the screenshot goes to the JVM temp directory under a millisecond-stamped name
    // and is not bounds-checked; a given path goes through resolve.
    if (p == null || p.isBlank())
      return Path.of(
          System.getProperty("java.io.tmpdir"), "moe-jcef-" + System.currentTimeMillis() + ".png");
    return resolve(p);
  }

  private String captureScreen(Map<String, Object> args) {
    String p = str(args, "path");
    // A supplied output path is bounded by resolve; omitting it uses the robot bridge's default
    // location.
    Path out = (p == null || p.isBlank()) ? RobotBridge.defaultCapturePath() : resolve(p);
    int x = intOf(intOrNull(args, "x"), 0);
    int y = intOf(intOrNull(args, "y"), 0);
    // Missing width and height default to 0, which the schema describes as full screen; missing x
    // and y start at the origin.
    int w = intOf(intOrNull(args, "w"), 0);
    int h = intOf(intOrNull(args, "h"), 0);
    return RobotBridge.capture(out, x, y, w, h);
  }

  private int reqInt(Map<String, Object> args, String key, boolean[] rejected) {
    // Missing or non-integer values set rejected and come back as -1; line and column are expected
    // 1-based as the schema says.
    Integer v = intOrNull(args, key);
    if (v == null) rejected[0] = true;
    return v == null ? -1 : v;
  }

  private String deleteFile(Map<String, Object> args, boolean[] rejected) throws Exception {
    String p = str(args, "path");
    if (p == null || p.isBlank()) {
      rejected[0] = true;
      return "[error] delete_file 需要 path";
    }
    Path target;
    try {
      // The bounds failure is caught here so delete reports it as a refusal rather than a generic
      // tool exception.
      target = resolve(p); // 越界直拒（只能删允许目录内）
    } catch (SecurityException e) {
      rejected[0] = true;
      return "[denied] 路径越界（只能删工作区/允许目录内）: " + p;
    }
    if (!Files.exists(target)) {
      rejected[0] = true;
      return "[error] 不存在: " + target;
    }
    // 可恢复：移入配置目录下的回收站（trash/<时间戳>/），非 rm。
    Path trash =
        config
            .configDir()
            .resolve("trash")
            .resolve(String.valueOf(System.currentTimeMillis()))
            .resolve(target.getFileName().toString());
    try {
      Files.createDirectories(trash.getParent());
      try {
        // Any failure of the direct move, not only a cross-device one, falls through to copy plus
        // delete.
        Files.move(target, trash);
      } catch (Exception crossDevice) {
        // The copy finishes before anything is removed, so the source is deleted only after the
        // trash copy exists.
        copyTree(target, trash); // 跨盘兜底：复制+删
        deleteTree(target);
      }
      return "[trash] 已移入可恢复回收站: "
          + target
          + "\n  → "
          + trash
          + "\n（需要恢复时把文件移回原位即可；回收站目录: "
          + config.configDir().resolve("trash")
          + "）";
    } catch (Exception e) {
      rejected[0] = true;
      return "[error] 删除失败: " + e.getClass().getSimpleName() + ": " + e.getMessage();
    }
  }

  private String moveFile(Map<String, Object> args, boolean[] rejected) throws Exception {
    String from = str(args, "from");
    String to = str(args, "to");
    if (from == null || from.isBlank() || to == null || to.isBlank()) {
      rejected[0] = true;
      return "[error] move_file 需要 from 与 to";
    }
    Path src, dst;
    try {
      // Both ends must pass resolve; the SecurityException message says which path was out of
      // bounds.
      src = resolve(from); // 源/目标都限制在允许目录内
      dst = resolve(to);
    } catch (SecurityException e) {
      rejected[0] = true;
      return "[denied] 路径越界（from/to 都需在工作区/允许目录内）: " + e.getMessage();
    }
    if (!Files.exists(src)) {
      rejected[0] = true;
      return "[error] 源不存在: " + src;
    }
    // An existing destination is refused before any change, so move_file does not overwrite.
    if (Files.exists(dst)) {
      rejected[0] = true;
      return "[error] 目标已存在（木未覆盖，避免误删）: " + dst;
    }
    try {
      // Missing parent directories of the destination are created first, so moving into a new
      // subfolder works.
      if (dst.getParent() != null) Files.createDirectories(dst.getParent());
      try {
        Files.move(src, dst);
      } catch (DirectoryNotEmptyException crossDevice) {
        copyTree(src, dst); // 跨盘/跨文件系统的非空目录兜底
        deleteTree(src);
      }
      // Same parent directory on both sides is reported as a rename, anything else as a move.
      boolean rename =
          src.getParent() != null && src.getParent().equals(dst.getParent());
      return "[fs] 已" + (rename ? "重命名" : "移动") + ": " + src + " → " + dst;
    } catch (Exception e) {
      rejected[0] = true;
      return "[error] 移动失败: " + e.getClass().getSimpleName() + ": " + e.getMessage();
    }
  }

  private static void copyTree(Path src, Path dst) throws Exception {
    if (Files.isDirectory(src)) {
      Files.createDirectories(dst);
      try (Stream<Path> s = Files.list(src)) {
        // Recurses into each child; the directory stream is closed by the try block once the loop
        // finishes.
        for (Path c : (Iterable<Path>) s::iterator) copyTree(c, dst.resolve(c.getFileName().toString()));
      }
    } else {
      // Existing files at the destination are replaced, so a partially copied tree can be copied
      // again.
      Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static void deleteTree(Path p) throws Exception {
    if (Files.isDirectory(p)) {
      try (Stream<Path> s = Files.list(p)) {
        // Children are removed before their directory (post-order), since a directory must be
        // empty before deleteIfExists can remove it.
        for (Path c : (Iterable<Path>) s::iterator) deleteTree(c);
      }
    }
    Files.deleteIfExists(p);
  }

  private String searchFiles(Map<String, Object> args, boolean[] rejected) throws Exception {
    String pattern = str(args, "pattern");
    if (pattern == null || pattern.isBlank()) {
      rejected[0] = true;
      return "[error] pattern 不能为空";
    }
    String start = str(args, "path");
    // No path searches from workdir; a given start path uses the readable-root check.
    Path root = (start == null || start.isBlank()) ? workdir : resolveReadable(start);
    if (!Files.exists(root)) {
      rejected[0] = true;
      return "[error] 路径不存在: " + root;
    }
    // A * or ? anywhere makes the pattern a file-name glob; otherwise it is matched against file
    // contents.
    boolean glob = pattern.contains("*") || pattern.contains("?");
    boolean noIgnore = boolArg(args, "no_ignore");
    boolean includeHidden = boolArg(args, "include_hidden");
    // 非 glob 且不含正则元字符时按字面量匹配（不编译正则）。
    boolean literal =
        !glob && !pattern.chars().anyMatch(c -> "\\.^$|?*+()[]{}".indexOf(c) >= 0);
    // An invalid regex throws PatternSyntaxException here, which execute reports as a tool
    // exception.
    Pattern rx = glob ? Pattern.compile(globToRegex(pattern)) : (literal ? null : Pattern.compile(pattern));
    // For a glob the compiled regex is also passed as the name pattern along with the raw glob;
    // for a literal search the regex slot is null and the plain text is passed instead.
    return Searcher.search(
        new Searcher.Query(
            rx, glob ? rx : null, glob ? pattern : null, literal ? pattern : null,
            root, noIgnore, includeHidden));
  }

  /** multi_edit：同一文件多处字符串替换，按序链式应用（后处基于前处结果）；
   * 每处 old_string 须唯一（除非 replace_all），任一处不满足则不落盘。 */
  private String multiEdit(String p, Object editsRaw, boolean[] rejected) throws Exception {
    // The path is checked before the read-only test, so an out-of-bounds path fails even in
    // dry-run mode.
    Path f = resolve(p);
    if (config.readOnly) return "[dry-run] 只读模式，未实际编辑 " + p;
    List<Object> edits = Json.asList(editsRaw);
    if (edits == null || edits.isEmpty()) {
      rejected[0] = true;
      return "[error] edits 必须是非空数组（每项 {old_string, new_string, replace_all?}）";
    }
    if (!Files.isRegularFile(f)) {
      rejected[0] = true;
      return "[error] 文件不存在: " + p;
    }
    // 先解析全部 edits（坏项早拒，不碰盘）。
    List<Edit> parsed = new ArrayList<>();
    for (int i = 0; i < edits.size(); i++) {
      // A non-object item yields a null map and is reported by its 1-based position, e.g. the
      // third item as "第 3 处".
      Map<String, Object> e = Json.asMap(edits.get(i));
      String oldS = e == null ? null : Json.asString(e.get("old_string"));
      String newS = e == null ? null : Json.asString(e.get("new_string"));
      if (oldS == null || newS == null) {
        rejected[0] = true;
        return "[error] 第 " + (i + 1) + " 处编辑缺少 old_string/new_string";
      }
      if (oldS.isEmpty()) {
        rejected[0] = true;
        return "[error] 第 " + (i + 1) + " 处编辑的 old_string 不能为空字符串";
      }
      // replace_all counts only when present and truthy by boolArg, so "true", "1", "yes" or "on"
      // enable it.
      boolean replaceAll = e.get("replace_all") != null && boolArg(e, "replace_all");
      parsed.add(new Edit(oldS, newS, replaceAll));
    }
    // 内存中链式应用，全部校验通过才 atomicWrite。
    String text = Files.readString(f);
    for (int i = 0; i < parsed.size(); i++) {
      Edit e = parsed.get(i);
      // Each edit searches the text as left by the previous ones: edits a→b then b→c turn an
      // original "a" into "c".
      int idx = text.indexOf(e.oldS());
      if (idx < 0) {
        rejected[0] = true;
        return "[error] 第 " + (i + 1) + " 处编辑的 old_string 未找到（文件保持原样，未做任何修改）: " + p;
      }
      // Without replace_all an old_string must occur once in the current text; returning here
      // leaves the file untouched because nothing is written until the loop ends.
      if (!e.replaceAll() && text.indexOf(e.oldS(), idx + 1) >= 0) {
        rejected[0] = true;
        return "[error] 第 " + (i + 1) + " 处编辑的 old_string 多次出现（请提供更精确上下文或 replace_all=true；文件保持原样，未做任何修改）: " + p;
      }
      text =
          e.replaceAll()
              ? text.replace(e.oldS(), e.newS()) // 全部替换（oldS 已非空）
              : text.substring(0, idx) + e.newS() + text.substring(idx + e.oldS().length());
    }
    // A single atomic write after all edits succeed; any earlier return leaves the file exactly as
    // it was.
    atomicWrite(f, text);
    return "ok: 已编辑 " + p + "（" + parsed.size() + " 处编辑，共 " + text.length() + " 字符）";
  }

  private String skillRead(String name, boolean[] rejected) {
    if (name == null || name.isBlank()) {
      rejected[0] = true;
      return "[error] name 不能为空。可用技能: " + availableSkills();
    }
    // Lookup by name; a miss lists the available skill names so the caller can retry with a valid
    // one.
    Skills.Skill s = skills.find(name);
    if (s == null) {
      rejected[0] = true;
      return "[error] 技能不存在: " + name + "。可用技能: " + availableSkills();
    }
    StringBuilder sb = new StringBuilder();
    sb.append("【技能 ").append(s.name()).append("】").append(s.description()).append('\n');
    // The header shows the skill's source and marks built-in skills, followed by a blank line and
    // the full body.
    sb.append("（来源: ")
        .append(s.source())
        .append(s.builtin() ? "，内置" : "")
        .append("）\n\n");
    sb.append(s.body());
    return sb.toString();
  }

  private String availableSkills() {
    // Comma-separated names, or "(无)" when no skills are loaded.
    return skills.isEmpty() ? "(无)" : String.join(", ", skills.names());
  }

  private String gitStatus(boolean[] rejected) {
    try {
      // Only CodingGitException is turned into an error result here; other exceptions reach
      // execute's catch.
      return CodingGit.status(workdir);
    } catch (CodingGit.CodingGitException e) {
      rejected[0] = true;
      return "[error] " + e.getMessage();
    }
  }

  private String gitDiff(boolean[] rejected) {
    try {
      return CodingGit.diff(workdir);
    } catch (CodingGit.CodingGitException e) {
      rejected[0] = true;
      return "[error] " + e.getMessage();
    }
  }

  private String gitCommit(String message, boolean[] rejected) {
    if (message == null || message.isBlank()) {
      rejected[0] = true;
      return "[error] message 不能为空";
    }
    // Message validation comes first, so a blank message is an error even in read-only mode.
    if (config.readOnly) return "[dry-run] 只读模式，未实际提交";
    try {
      // Commits with the configured gpgSign setting passed through.
      return CodingGit.commitAll(workdir, message, config.gpgSign);
    } catch (CodingGit.CodingGitException e) {
      rejected[0] = true;
      return "[error] " + e.getMessage();
    }
  }

  // ---------- git 远程/分支/标签/历史（纯 JGit）----------

  private String gitClone(String url, String dest, boolean[] rejected) {
    // In read-only mode no path check happens; otherwise dest must pass resolve and the URL is
    // passed unchanged.
    if (config.readOnly) return "[dry-run] 只读模式，未实际 clone";
    try {
      return CodingGitRemote.clone(url, resolve(dest));
    } catch (CodingGit.CodingGitException e) {
      rejected[0] = true;
      return "[error] " + e.getMessage();
    }
  }

  private String gitFetch(String remote, boolean[] rejected) {
    try {
      // No dry-run branch here; whether a fetch runs in read-only mode depends on the gate.
      return CodingGitRemote.fetch(workdir, remote);
    } catch (CodingGit.CodingGitException e) {
      rejected[0] = true;
      return "[error] " + e.getMessage();
    }
  }

  private String gitPull(String remote, String branch, String strategy, boolean[] rejected) {
    if (config.readOnly) return "[dry-run] 只读模式，未实际 pull";
    // Only "rebase" in any letter case selects rebase; null or any other value means merge.
    boolean rebase = strategy != null && strategy.equalsIgnoreCase("rebase");
    try {
      return CodingGitRemote.pull(workdir, remote, branch, rebase);
    } catch (CodingGit.CodingGitException e) {
      rejected[0] = true;
      return "[error] " + e.getMessage();
    }
  }

  private String gitPush(String remote, String branch, boolean[] rejected) {
    if (config.readOnly) return "[dry-run] 只读模式，未实际 push";
    try {
      return CodingGitRemote.push(workdir, remote, branch);
    } catch (CodingGit.CodingGitException e) {
      rejected[0] = true;
      return "[error] " + e.getMessage();
    }
  }

  private String gitRemote(String action, String name, String url, boolean[] rejected) {
    try {
      // A blank action lists remotes; only add, remove and set-url check read-only mode, and an
      // unknown action throws into the same catch to become an error.
      String act = (action == null || action.isBlank()) ? "list" : action;
      return switch (act) {
        case "list" -> CodingGitRemote.listRemotes(workdir);
        case "add" ->
            config.readOnly
                ? "[dry-run] 只读模式"
                : CodingGitRemote.addRemote(workdir, name, url);
        case "remove" ->
            config.readOnly
                ? "[dry-run] 只读模式"
                : CodingGitRemote.removeRemote(workdir, name);
        case "set-url" ->
            config.readOnly
                ? "[dry-run] 只读模式"
                : CodingGitRemote.setRemoteUrl(workdir, name, url);
        default ->
            throw new CodingGit.CodingGitException("git_remote 不支持 action：" + act);
      };
    } catch (CodingGit.CodingGitException e) {
      rejected[0] = true;
      return "[error] " + e.getMessage();
    }
  }

  private String gitBranch(String action, String name, boolean[] rejected) {
    try {
      // Same dispatch as git_remote: list by default, mutating actions dry-run in read-only mode,
      // unknown actions become errors.
      String act = (action == null || action.isBlank()) ? "list" : action;
      return switch (act) {
        case "list" -> CodingGitRemote.listBranches(workdir);
        case "create" ->
            config.readOnly
                ? "[dry-run] 只读模式"
                : CodingGitRemote.createBranch(workdir, name);
        case "delete" ->
            config.readOnly
                ? "[dry-run] 只读模式"
                : CodingGitRemote.deleteBranch(workdir, name);
        case "switch" ->
            config.readOnly
                ? "[dry-run] 只读模式"
                : CodingGitRemote.switchBranch(workdir, name);
        default ->
            throw new CodingGit.CodingGitException("git_branch 不支持 action：" + act);
      };
    } catch (CodingGit.CodingGitException e) {
      rejected[0] = true;
      return "[error] " + e.getMessage();
    }
  }

  private String gitTag(String action, String name, String message, boolean[] rejected) {
    try {
      // Tags follow the same scheme; message is passed only to create and may be null.
      String act = (action == null || action.isBlank()) ? "list" : action;
      return switch (act) {
        case "list" -> CodingGitRemote.listTags(workdir);
        case "create" ->
            config.readOnly
                ? "[dry-run] 只读模式"
                : CodingGitRemote.createTag(workdir, name, message);
        case "delete" ->
            config.readOnly
                ? "[dry-run] 只读模式"
                : CodingGitRemote.deleteTag(workdir, name);
        default ->
            throw new CodingGit.CodingGitException("git_tag 不支持 action：" + act);
      };
    } catch (CodingGit.CodingGitException e) {
      rejected[0] = true;
      return "[error] " + e.getMessage();
    }
  }

  private String gitLog(int max, boolean[] rejected) {
    try {
      // max is passed unchanged, so validation of zero or negative counts rests on
      // CodingGitRemote.log.
      return CodingGitRemote.log(workdir, max);
    } catch (CodingGit.CodingGitException e) {
      rejected[0] = true;
      return "[error] " + e.getMessage();
    }
  }

  private String gitMerge(String ref, boolean[] rejected) {
    // Dry-run check precedes the merge; ref is passed as given.
    if (config.readOnly) return "[dry-run] 只读模式，未实际合并";
    try {
      return CodingGitRemote.merge(workdir, ref);
    } catch (CodingGit.CodingGitException e) {
      rejected[0] = true;
      return "[error] " + e.getMessage();
    }
  }

  private String mouseMove(Map<String, Object> args, boolean[] rejected) {
    // intOrNull uses parseInt on the value's text, so "10" works while "10.5" or "10.0" is treated
    // as missing and no movement happens.
    Integer x = intOrNull(args, "x"), y = intOrNull(args, "y");
    if (x == null || y == null) {
      rejected[0] = true;
      return "[error] mouse_move 需要整数 x 与 y（未执行任何鼠标动作）";
    }
    return RobotBridge.move(x, y);
  }

  private String mouseClick(Map<String, Object> args, boolean[] rejected) {
    Integer x = intOrNull(args, "x"), y = intOrNull(args, "y");
    if (x == null || y == null) {
      rejected[0] = true;
      return "[error] mouse_click 需要整数 x 与 y（未执行任何点击）";
    }
    // Clicks default to 1; button is passed as given, null included.
    return RobotBridge.click(x, y, str(args, "button"), intOf(intOrNull(args, "clicks"), 1));
  }

  // ---------- LSP（reqPath 解析为可读绝对路径，兼容 file:///… 引用）----------

  private String reqPath(Map<String, Object> args, boolean[] rejected) {
    String p = str(args, "path");
    if (p == null || p.isBlank()) {
      rejected[0] = true;
      // The placeholder text is returned with rejected set when path is missing.
      return "(缺 path)";
    }
    // An out-of-bounds path throws SecurityException, which execute reports as a refusal, so the
    // bridge is never called with it.
    return resolveReadable(p).toString();
  }

  // ---------- 后台作业 ----------

  private String runBg(Map<String, Object> args, boolean[] rejected) {
    String cmdline = str(args, "cmdline");
    if (cmdline == null || cmdline.isBlank()) {
      rejected[0] = true;
      return "[error] cmdline 不能为空";
    }
    // Stays null when no cwd is given and is passed to Jobs.start that way.
    Path cwd = null;
    String cwdArg = str(args, "cwd");
    if (cwdArg != null && !cwdArg.isBlank()) {
      try {
        cwd = resolve(cwdArg);
      } catch (SecurityException e) {
        rejected[0] = true;
        return "[denied] cwd 越界: " + cwdArg;
      }
    }
    // 后台作业同样套用 sandbox argv 前缀；生效提示只回显一次。
    Sandbox.Wrapped sw = Sandbox.wrap(Sandbox.Mode.parse(config.sandbox), workdir);
    String note =
        (!sw.note().isEmpty() && sandboxNoteShown.compareAndSet(false, true)) ? sw.note() + "\n" : "";
    String started = jobs().start(cmdline, cwd, envArg(args), sw.argvPrefix());
    // Success or failure is read from the returned text; an "[error]" prefix marks the call
    // rejected.
    if (started.startsWith("[error]")) rejected[0] = true;
    return note + started;
  }

  // ---------- 内置 Shell（Java 内置 Process）----------

  private String runShell(Map<String, Object> args, boolean[] rejected, boolean echoCmd) {
    String cmdline = str(args, "cmdline");
    if (cmdline == null || cmdline.isBlank()) {
      rejected[0] = true;
      return "[error] cmdline 不能为空";
    }
    // Command validation precedes the dry-run, so a blank cmdline is an error even in read-only
    // mode.
    if (config.readOnly) return "[dry-run] 只读模式，未实际执行: " + cmdline;
    Path cwd = workdir;
    String cwdArg = str(args, "cwd");
    if (cwdArg != null && !cwdArg.isBlank()) {
      try {
        cwd = resolve(cwdArg);
      } catch (SecurityException e) {
        rejected[0] = true;
        return "[denied] cwd 越界: " + cwdArg; // cwd 同 path 边界（越界直拒）
      }
    }
    Map<String, String> env = envArg(args);
    String stdin = str(args, "stdin");
    // A missing timeout uses cmdTimeoutSec; intOf rounds, so 2.5 becomes 3 seconds.
    int timeoutSec = intOf(intOrNull(args, "timeout"), config.cmdTimeoutSec);
    // Sandbox.wrap 提供 argv 前缀，包在 shell 命令之外。
    Sandbox.Wrapped sw = Sandbox.wrap(Sandbox.Mode.parse(config.sandbox), workdir);
    List<String> argv = new ArrayList<>(sw.argvPrefix());
    // The final argv is the sandbox prefix followed by the shell invocation of the command line,
    // so the sandbox wraps the whole shell.
    argv.addAll(ProcessBridge.shellArgv(cmdline));
    ProcessBridge.Result r =
        ProcessBridge.run(argv, cwd, env, stdin, timeoutSec, false);
    // On timeout the captured output is discarded and only the error line is returned.
    if (r.timedOut()) {
      rejected[0] = true;
      return "[error] 命令超时（" + timeoutSec + "s，已杀进程树）: " + cmdline;
    }
    StringBuilder sb = new StringBuilder();
    // sandbox 生效提示只回显一次。
    if (!sw.note().isEmpty() && sandboxNoteShown.compareAndSet(false, true))
      sb.append(sw.note()).append('\n');
    if (echoCmd) sb.append("$ ").append(cmdline).append('\n');
    sb.append("exitCode: ").append(r.exitCode()).append('\n');
    // Blank streams are left out; each non-blank stream is capped on its own at CMD_OUT_MAX.
    if (!r.stdout().isBlank())
      sb.append("stdout: ").append(cap(r.stdout(), CMD_OUT_MAX)).append('\n');
    if (!r.stderr().isBlank())
      sb.append("stderr: ").append(cap(r.stderr(), CMD_OUT_MAX)).append('\n');
    // A non-zero exit marks the call rejected, but the full formatted output is still returned.
    if (r.exitCode() != 0) rejected[0] = true;
    return sb.toString();
  }

  private static Map<String, String> envArg(Map<String, Object> args) {
    Map<String, Object> raw = Json.asMap(args == null ? null : args.get("env"));
    // Absent or empty env yields an immutable empty map; otherwise values are stringified and null
    // becomes "", so {"N":5} gives N=5.
    if (raw == null || raw.isEmpty()) return Map.of();
    Map<String, String> env = new LinkedHashMap<>();
    for (Map.Entry<String, Object> e : raw.entrySet())
      env.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
    return env;
  }

  /** 异步读取流（委托 ProcessBridge）。 */
  static CompletableFuture<String> readAsync(InputStream in) {
    return ProcessBridge.readAsync(in);
  }

  /** 终止进程树（委托 ProcessBridge）。 */
  static void killTree(Process pr) {
    ProcessBridge.killTree(pr);
  }

  // ---------- 子代理（递归深度门 + 子进程自调用/同进程 fallback + 后台 Job） ----------

  // subagent 递归深度（env MOE_CODING_DEPTH）≥1 即拒绝；未设置或非数字时为 0。
  static volatile int depthOverride = -1; // ≥0 时覆盖环境变量

  static int depth() {
    // A non-negative override, set by taskInProcess, takes precedence over the environment
    // variable.
    if (depthOverride >= 0) return depthOverride;
    String d = System.getenv("MOE_CODING_DEPTH");
    if (d == null || d.isBlank()) return 0;
    try {
      // Negative numbers clamp to 0 and non-numeric text counts as 0; " 2 " is trimmed and gives
      // 2.
      return Math.max(0, Integer.parseInt(d.trim()));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /** 当前运行所在的 jar 文件（非 jar 方式运行时为 null）。 */
  static Path selfJar() {
    try {
      CodeSource src = Tools.class.getProtectionDomain().getCodeSource();
      if (src == null) return null;
      Path p = Paths.get(src.getLocation().toURI());
      // Only a regular file whose name ends with ".jar" counts; running from a classes directory
      // returns null, which selects the in-process subagent path.
      return Files.isRegularFile(p) && p.getFileName().toString().endsWith(".jar") ? p : null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * task 工具：把子任务派给一个隔离的子代理。
   *
   * <ol>
   *   <li>有 fat jar 时以子进程自调用 {@code java -jar <self> --print -p <subtask>}，解析其末行 JSON。</li>
   *   <li>无 jar（如测试环境）时退回同进程执行。</li>
   *   <li>background=true 时作为子代理作业登记，可用 subagent_* 跟踪/干预（需 fat jar）。</li>
   * </ol>
   *
   * <p>子代理出错或超时只标记 {@code rejected[0]}，父代理不受影响。
   */
  private String taskTool(
      String subtask, String cwd, Integer maxRounds, boolean background, boolean[] rejected) {
    if (subtask == null || subtask.isBlank()) {
      rejected[0] = true;
      return "[error] subtask 不能为空";
    }
    // 递归深度门：子代理内不可再派子代理。
    if (depth() >= 1) {
      rejected[0] = true;
      return "[denied] 子代理递归被拒（MOE_CODING_DEPTH="
          + depth()
          + "）：子代理内不可再派子代理。";
    }
    // Null, zero or negative max_rounds becomes the default of 6.
    int rounds = (maxRounds == null || maxRounds <= 0) ? DEFAULT_SUBAGENT_ROUNDS : maxRounds;
    Path dir;
    try {
      // A missing cwd means workdir; either way the directory must pass resolve, and a
      // non-directory is rethrown as SecurityException to share the same refusal path.
      dir = resolve(cwd == null || cwd.isBlank() ? workdir.toString() : cwd);
      if (!Files.isDirectory(dir)) throw new SecurityException("不是目录: " + dir);
    } catch (SecurityException e) {
      rejected[0] = true;
      return "[denied] 子任务工作目录非法: " + cwd + "（" + e.getMessage() + "）";
    }
    Path jar = selfJar();
    // 后台：自调用命令登记为子代理作业。
    if (background) {
      // Background mode needs the jar because the job is launched as a separate command line.
      if (jar == null) {
        rejected[0] = true;
        return "[error] 后台子代理需要 fat jar（当前无 jar，如 mvn test 环境）；去掉 background 可改为同步执行。";
      }
      List<String> cmd = subagentCommand(jar, subtask, dir, rounds, workdir, config);
      // The command is flattened with shellJoin and started with subagentEnv, so the background
      // child gets depth + 1 and no session recording; the call returns right after starting.
      return jobs().startSubagent(shellJoin(cmd), subtask, dir, subagentEnv(config));
    }
    // Without a jar, the subagent runs in-process, in its own dir and round limit, at depth + 1; a
    // thrown error is caught rather than crashing the parent.
    if (jar == null) return taskInProcess(subtask, dir, rounds);
    return taskSubprocess(jar, subtask, dir, rounds, rejected);
  }

  /**
   * 构造子代理子进程命令行；继承父代理的 sandbox / 权限 / hooks / agent / 重试 / 摘要压缩 / mock / 算力源 / 权限模式设置，
   * 子代理不绕过父代理的防护。
   */
  static List<String> subagentCommand(Path jar, String subtask, Path dir, int rounds, Path workdir) {
    // Passing null config skips all inherited flags, leaving only the print, prompt, rounds and
    // directory arguments.
    return subagentCommand(jar, subtask, dir, rounds, workdir, null);
  }

  static List<String> subagentCommand(
      Path jar, String subtask, Path dir, int rounds, Path workdir, Config config) {
    List<String> cmd = new ArrayList<>();
    // Uses the java binary under the running JVM's java.home, so the child runs on the same Java
    // installation.
    cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    cmd.add("-jar");
    cmd.add(jar.toString());
    cmd.add("--print");
    if (config != null) {
      // The sandbox setting is forwarded unless blank or "off".
      if (config.sandbox != null && !config.sandbox.isBlank() && !"off".equals(config.sandbox)) {
        cmd.add("--sandbox");
        cmd.add(config.sandbox);
      }
      if (config.permissionsConfig != null && !config.permissionsConfig.isBlank()) {
        cmd.add("--permissions");
        cmd.add(config.permissionsConfig);
      }
      if (config.hooksConfig != null && !config.hooksConfig.isBlank()) {
        cmd.add("--hooks");
        cmd.add(config.hooksConfig);
      }
      // An agent file takes precedence; the agent name is forwarded only when no file is set.
      if (config.agentFile != null && !config.agentFile.isBlank()) {
        cmd.add("--agent-file");
        cmd.add(config.agentFile);
      } else if (config.agentName != null && !config.agentName.isBlank()) {
        cmd.add("--agent");
        cmd.add(config.agentName);
      }
      // 重试次数继承（与默认 4 次尝试不同时才传）。
      if (config.llmRetryMaxAttempts != 4) {
        cmd.add("--max-retries");
        // The flag takes retries, not attempts: llmRetryMaxAttempts 6 is passed as "--max-retries
        // 5".
        cmd.add(String.valueOf(config.llmRetryMaxAttempts - 1));
      }
      // 父代理关了摘要压缩，子代理也关。
      if (!config.summaryCompaction) cmd.add("--no-summary-compaction");
      // 离线模式、算力源与权限模式同样继承（interactive 无开关，随环境变量/配置文件继承）；
      // key 不上命令行，经 subagentEnv 的环境变量传给子进程。
      if (config.mock) cmd.add("--mock");
      if (config.baseUrl != null && !config.baseUrl.isBlank()) { cmd.add("--base-url"); cmd.add(config.baseUrl); }
      if (config.model != null && !config.model.isBlank()) { cmd.add("--model"); cmd.add(config.model); }
      // Only yolo, plan and auto have flags; any other mode string is not forwarded on the command
      // line.
      if (List.of("yolo", "plan", "auto").contains(config.mode)) cmd.add("--" + config.mode);
    }
    cmd.add("-p");
    cmd.add(subtask);
    cmd.add("--max-rounds");
    cmd.add(String.valueOf(rounds));
    // Two --add-dir entries give the child both its own directory and the parent workspace; when
    // they are equal the same path is passed twice.
    cmd.add("--add-dir");
    cmd.add(dir.toString());
    cmd.add("--add-dir");
    cmd.add(workdir.toString());
    return cmd;
  }

  /** POSIX 单引号转义拼行（' → '\''），供 shell 执行命令数组。 */
  static String shellJoin(List<String> cmd) {
    StringBuilder sb = new StringBuilder();
    for (String a : cmd) {
      if (sb.length() > 0) sb.append(' ');
      // Every argument is single-quoted and each inner quote becomes '\'' so it survives the
      // shell: it's becomes 'it'\''s'.
      sb.append('\'').append(a.replace("'", "'\\''")).append('\'');
    }
    return sb.toString();
  }

  /** 同进程降级（无 jar 时）：新建独立 Agent 执行子任务（工作目录、轮数上限与递归深度同子进程）。 */
  private String taskInProcess(String subtask, Path dir, int rounds) {
    // Saved so the finally block can restore the parent's depth after the in-process child
    // finishes or fails.
    int parentDepth = depthOverride;
    try {
      // The child config uses dir as its workspace and the parent workdir as an extra allowed
      // directory, mirroring the subprocess's two --add-dir entries.
      Config sc = AcpStdioServer.deriveSessionConfig(config, dir.toString(), List.of(workdir.toString()));
      sc.maxTurns = rounds;
      sc.mode = config.mode;
      // Raising the override makes the child's own task calls see depth of at least 1 and refuse,
      // as a subprocess would with MOE_CODING_DEPTH.
      depthOverride = depth() + 1;
      // The child gets its own Tools, so its jobs, SSH and LSP state are separate from the
      // parent's.
      Agent sub = new Agent(sc, new LlmClient(sc), new Tools(sc), null, null);
      Agent.Result r = sub.run(new Agent.Request(subtask, null));
      // Status, answer, error, rounds and duration come from the child Agent's result and are
      // formatted like the subprocess summary.
      return subagentSummary(
              "[subagent:in-process → " + dir.getFileName() + "]",
              r.status(),
              r.answer(),
              r.error(),
              r.rounds(),
              r.durationMs());
    } catch (Throwable t) {
      return "[error] 同进程子代理异常（已隔离，父不受影响）: "
          + t.getClass().getSimpleName()
          + ": "
          + t.getMessage();
    } finally {
      depthOverride = parentDepth;
    }
  }

  /** 子进程主线：解析末行 JSON → 返回 summary；未返回结构化结果时附带 stderr。 */
  private String taskSubprocess(
      Path jar, String subtask, Path dir, int rounds, boolean[] rejected) {
    List<String> cmd = subagentCommand(jar, subtask, dir, rounds, workdir, config);
    // Runs the child synchronously in dir under cmdTimeoutSec and collects stdout, stderr, exit
    // code and elapsed time.
    SubagentRun run = runSubagentProcess(cmd, dir, config);
    if (run.timedOut()) {
      rejected[0] = true;
      return "[error] 子代理超时（" + config.cmdTimeoutSec + "s，已杀进程树）: " + subtask;
    }
    // The structured result is the last stdout line that parses as JSON with a status key; log
    // lines printed after it do not hide it.
    Map<String, Object> parsed = parseLastJson(run.out());
    if (parsed == null) {
      rejected[0] = true;
      // Without a structured line, the exit code and up to 2000 characters of stderr are returned.
      return "[error] 子代理未返回结构化结果（exit="
          + run.exit()
          + "）；父进程未受影响。"
          + (run.err() == null || run.err().isBlank() ? "" : "\nstderr: " + cap(run.err(), 2000));
    }
    // Status goes through intOf, so 0 or "0.0" count as success and a missing or non-numeric
    // status becomes -1.
    int status = intOf(parsed.get("status"), -1);
    // Either a non-zero exit or a non-zero status marks the call rejected; the summary is returned
    // in both cases.
    if (run.exit() != 0 || status != 0) rejected[0] = true;
    return subagentSummary(
        "[subagent:subprocess → " + dir.getFileName() + "]",
        status,
        str(parsed, "result"),
        str(parsed, "error"),
        intOf(parsed.get("rounds"), -1),
        run.ms());
  }

  /** 子进程执行结果（stdout/stderr/exit/timeout/耗时）。 */
  record SubagentRun(int exit, String out, String err, boolean timedOut, long ms) {}

  /** 子代理子进程（同步与后台）的环境：递归深度 +1，不写会话记录，父代理的 key 经 MOE_CODING_API_KEY 传入。 */
  static Map<String, String> subagentEnv(Config config) {
    Map<String, String> env = new LinkedHashMap<>();
    // The API key travels in the environment instead of on the command line, and only when
    // non-blank.
    if (config.apiKey != null && !config.apiKey.isBlank()) env.put("MOE_CODING_API_KEY", config.apiKey);
    // Computed from the current depth, so a parent at depth 0 starts its child at 1.
    env.put("MOE_CODING_DEPTH", String.valueOf(depth() + 1)); // 递归深度 +1
    env.put("MOE_CODING_NO_SESSION", "1"); // 子进程不写会话记录
    return env;
  }

  /** 以子进程运行子代理：递归深度 +1，子进程不写会话记录，捕获 stdout/stderr。 */
  static SubagentRun runSubagentProcess(
      List<String> cmd, Path dir, Config config) {
    // No stdin is given and the timeout is cmdTimeoutSec; the result is repacked into the smaller
    // SubagentRun record.
    ProcessBridge.Result r = ProcessBridge.run(cmd, dir, subagentEnv(config), null, config.cmdTimeoutSec, false);
    return new SubagentRun(r.exitCode(), r.stdout(), r.stderr(), r.timedOut(), r.ms());
  }

  /** glob → regex（* → .*、? → .，其余字符转义）。 */
  private static String globToRegex(String glob) {
    StringBuilder rx = new StringBuilder();
    for (char c : glob.toCharArray()) {
      if (c == '*') rx.append(".*");
      else if (c == '?') rx.append('.');
      else rx.append(Pattern.quote(String.valueOf(c)));
    }
    return rx.toString();
  }

  /** 从多行 stdout 里自后向前取第一个含 status 的 JSON 行。不要求整串为合法 JSON。 */
  static Map<String, Object> parseLastJson(String stdout) {
    if (stdout == null || stdout.isBlank()) return null;
    // \R splits on any line-break sequence, so Windows and Unix line endings both work.
    String[] lines = stdout.split("\\R");
    for (int i = lines.length - 1; i >= 0; i--) {
      String s = lines[i].trim();
      // Only lines starting with '{' after trimming are parsed; the first such line from the end
      // that parses to a map with a status key wins.
      if (!s.startsWith("{")) continue;
      try {
        Map<String, Object> m = Json.asMap(Json.parse(s));
        if (m != null && m.containsKey("status")) return m;
      } catch (Exception ignored) {
        // 非 JSON 行跳过
      }
    }
    return null;
  }

  private static String subagentSummary(
      String prefix, int status, String answer, String error, int rounds, long ms) {
    StringBuilder sb = new StringBuilder();
    sb.append(prefix).append('\n');
    sb.append("status: ").append(status).append(" | rounds: ").append(rounds).append(" | ").append(ms).append("ms\n");
    // The error line is printed only when non-blank, and the result block, when present, comes
    // last so multi-line answers stay whole.
    if (error != null && !error.isBlank()) sb.append("error: ").append(error).append('\n');
    if (answer != null && !answer.isBlank()) sb.append("result:\n").append(answer);
    return sb.toString().stripTrailing();
  }

  /** 默认子代理轮次上限。 */
  private static final int DEFAULT_SUBAGENT_ROUNDS = 6;

  private static Integer intOrNull(Map<String, Object> args, String key) {
    Object v = args == null ? null : args.get(key);
    if (v == null) return null;
    try {
      // Strict integer parse of the value's text: 3 or "3" give 3, while "3.0", "abc" and numbers
      // outside int range give null.
      return Integer.parseInt(String.valueOf(v).trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static int intOf(Object v, int dflt) {
    if (v == null) return dflt;
    try {
      // Parses as double and rounds half up: "2.5" gives 3, "-2.5" gives -2; text that is not a
      // number falls back to dflt.
      return (int) Math.round(Double.parseDouble(String.valueOf(v).trim()));
    } catch (NumberFormatException e) {
      return dflt;
    }
  }

  private static int intArg(Map<String, Object> args, String key, int dflt) {
    Object v = args == null ? null : args.get(key);
    // Numeric values are truncated, not rounded: 5.9 becomes 5; strings go through parseInt and
    // fall back to dflt on any failure.
    if (v instanceof Number n) return n.intValue();
    if (v != null)
      try {
        return Integer.parseInt(String.valueOf(v).trim());
      } catch (Exception e) {
        return dflt;
      }
    return dflt;
  }

  /** 结果超过大小阈值则落盘，内联截断内容 + 引用，避免上下文被大文本冲爆。 */
  private String capWithSpill(String s) {
    if (s == null) return "";
    int max = config.toolResultMax;
    // Results up to toolResultMax characters pass through; null becomes an empty string.
    if (s.length() <= max) return s;
    Path spilled = writeSpill(s);
    // When the spill cannot be written, the first max characters are kept with a note that the
    // full text cannot be read back.
    if (spilled == null)
      return s.substring(0, max) + "\n...[truncated, 共 " + s.length() + " 字符；完整结果落盘失败，不可回读]";
    // 引用写成 file:/// URI 形式（统一正斜杠），回读时由 stripFileScheme 还原为路径。
    String ref = "[reference: file:///" + spilled.toAbsolutePath().normalize().toString()
        .replace("\\", "/").replaceFirst("^/", "") + "]";
    return s.substring(0, max) + "\n...[truncated, 共 " + s.length() + " 字符]\n" + ref
        + "（完整结果已落盘，可用 read_file 回读）";
  }

  /** 落盘到该会话的 spill 目录，返回路径（供引用 + read_file 回读）；失败返回 null。 */
  private Path writeSpill(String content) {
    // Choosing the next index and writing happen under one lock, so two spills from this instance
    // cannot pick the same file name.
    synchronized (stateLock) {
      try {
        Path dir = config.spillDir(sessionId);
        Files.createDirectories(dir);
        // Files are numbered tool_1.txt, tool_2.txt and so on inside the session's spill
        // directory.
        Path f = dir.resolve("tool_" + nextSpillIndex(dir) + ".txt");
        Files.writeString(f, content);
        return f;
      } catch (Exception e) {
        return null;
      }
    }
  }

  private static int nextSpillIndex(Path dir) {
    int max = 0;
    try (Stream<Path> stream = Files.list(dir)) {
      for (Path p : (Iterable<Path>) stream::iterator) {
        String n = p.getFileName().toString();
        if (n.startsWith("tool_") && n.endsWith(".txt")) {
          // With tool_3.txt and tool_10.txt present the result is 11; a name like tool_x.txt is
          // skipped and an empty directory gives 1.
          try {
            max =
                Math.max(
                    max,
                    Integer.parseInt(n.substring("tool_".length(), n.length() - ".txt".length())));
          } catch (NumberFormatException ignored) {
            // 非编号文件跳过
          }
        }
      }
    } catch (Exception ignored) {
      // 列目录失败：按已统计的最大编号继续
    }
    return max + 1;
  }

  private static String cap(String s, int max) {
    if (s == null) return "";
    // Keeps the first max characters and appends the original length: a 15000-character output
    // capped at 12000 shows 12000 characters then "共 15000 字符".
    return s.length() <= max
        ? s
        : s.substring(0, max) + "\n...[truncated, 共 " + s.length() + " 字符]";
  }

  /** 默认 system prompt（含工具/路径/规则/权限模式说明）。 */
  public static String systemPrompt(Config c) {
    // Loads skills from config on each call rather than using any instance's loaded set.
    return systemPrompt(c, Skills.load(c));
  }

  public static String systemPrompt(Config c, Skills skills) {
    // The prompt is built in a fixed order: role and workflow, workspace and mode, tool list,
    // rules, skill summary, extra prompt, then the agent profile.
    StringBuilder sb = new StringBuilder();
    sb.append("你是 moe-coding，一个纯 Java 命令行编程 agent。用户给你一个开发任务，请通过工具自主完成：\n");
    sb.append("规划 → 执行（调用工具）→ 验证 → 最终回答。\n");
    sb.append("工作区: ").append(c.workdirPath()).append('\n');
    sb.append("权限模式: ").append(c.mode);
    if (c.readOnly) sb.append("（只读，写/执行工具仅回显）");
    sb.append('\n');
    sb.append("可用工具:\n");
    sb.append("- read_file(path[, offset, limit]): 读取允许目录内文本文件\n");
    sb.append("- list_dir(path): 列出目录内容\n");
    sb.append(
        "- search_files(pattern[, path, no_ignore, include_hidden]): 按文件名 glob 或内容正则检索（默认遵守"
            + " .gitignore、跳过隐藏文件与内置忽略目录）\n");
    sb.append("- session_query(query[, limit]): 跨**历史会话**检索（找以前做过什么/说过什么）\n");
    sb.append("- skill_read(name): 读取已加载技能（SKILL.md）全文（只读）\n");
    sb.append("- write_file(path, content): 写入/覆盖文件（只读模式 dry-run）\n");
    sb.append("- edit_file(path, old_string, new_string): 精确字符串替换（比 write 安全）\n");
    sb.append(
        "- multi_edit(path, edits[{old_string, new_string, replace_all?}]): 同一文件按序多处替换（原子：任一处不满足整批不落盘）\n");
    sb.append("- git_status / git_diff / git_commit(message): git 集成安全网（纯 Java JGit，零系统 git 依赖）\n");
    sb.append("- run_cmd(cmdline): 在允许目录执行 shell 命令（回显命令与 stdout/stderr/exitCode）\n");
    sb.append("- run_bg(cmdline) / job_list() / job_output(id[, tail]) / job_kill(id): 后台作业（输出落日志文件）\n");
    sb.append("- todo_write(items): 写入/覆盖任务清单（计划载体；当前清单会注入系统提示）\n");
    sb.append("- 外部 MCP 工具（若已配置）以 mcp__<server>__<tool> 形式出现，可直接调用\n");
    sb.append("- task(subtask[, cwd, max_rounds, background]): 派子任务给隔离 subagent（默认子进程自调用；background=true 后台运行）\n");
    sb.append("- subagent_list() / subagent_output(id[, tail]) / subagent_result(id) / subagent_kill(id): 子代理控制面\n");
    sb.append("- ssh_list() / ssh_exec(command[, host, timeout]) / ssh_upload(local, remote[, host]) / ssh_download(remote, local[, host]): SSH 远端能力（纯 Java，不经 ssh 命令行）\n");
    sb.append("- ssh_ls([path, host]) / ssh_mkdir(path[, host]) / ssh_rm(path[, recursive, host]) / ssh_mv(from, to[, host]): 远端文件面\n");
    sb.append("- delete_file(path) / move_file(from, to): 本地删除（**移入可恢复回收站**）与移动/重命名\n");
    sb.append("- desktop_windows() / desktop_ui(app[, window]) / desktop_click_element(app, element[, window]): 桌面**语义**级操作（macOS，需辅助功能权限）\n");
    sb.append("- screen_size() / screen_capture([path, x, y, w, h]) / mouse_move(x, y) / mouse_click(x, y[, button, clicks]) / key_type(text) / key_press(keys): 桌面截屏与键鼠操控（需显示会话与系统权限）\n");
    sb.append("- web_status() / web_open(url[, show]) / web_eval(js) / web_text([selector]) / web_screenshot([path]) / web_url() / web_close(): JCEF 内置浏览器（需外部 CEF bundle；不自动下载）\n");
    sb.append(
        "- lsp_status() / lsp_diagnostics(path[, wait_ms]) / lsp_definition|references|hover(path, line, col) / lsp_symbols(path)"
            + ": LSP 代码智能（需配 ~/.moe-coding/lsp.json）\n");
    sb.append("规则:\n");
    sb.append("1. 文件路径必须在工作区或允许目录内；命令在工作区内执行。\n");
    sb.append("2. 修改文件前先 read_file 了解现状；改完用 run_cmd 或 read_file 验证。\n");
    sb.append("3. 不要对工作区做无备份的大改；涉及大改先 git_status 确认现状。\n");
    sb.append("4. 最终回答用中文，简洁说明做了什么、改了哪些文件、验证结果。\n");
    sb.append("5. 工具结果超限时会自动落盘并返回 [reference: file:///…] 引用；需要全文时用 read_file 读取该引用路径。\n");
    // Rule 6 appears only in read-only mode, so the numbered list ends at 5 otherwise.
    if (c.readOnly) sb.append("6. 当前为只读模式：工具只回显不实际改动，请据此规划并说明。\n");
    if (skills != null && !skills.isEmpty()) {
      // Only the skill summary is embedded; full skill bodies are fetched on demand with
      // skill_read to keep the prompt short.
      sb.append('\n').append(skills.summaryBlock());
      sb.append("提示：技能正文不在此处展开；需要时用 skill_read(name) 按需读取。\n");
    }
    if (c.extraSystemPrompt != null && !c.extraSystemPrompt.isBlank()) {
      // The extra prompt is stripped and set off by a blank line before the profile tail.
      sb.append('\n').append(c.extraSystemPrompt.strip()).append('\n');
    }
    sb.append(profileTail(c)); // 附加 agent 档案
    return sb.toString();
  }

  /** agent 档案（--agent-file）附加段；无档案时返回空串。 */
  public static String profileTail(Config c) {
    // Returns an empty string when no agent file content is loaded, so callers can append it
    // unconditionally.
    return (c.agentFileContent != null && !c.agentFileContent.isBlank())
        ? "\n【agent 档案（--agent-file）】\n" + c.agentFileContent.strip() + "\n"
        : "";
  }

  // ---------- 任务清单（计划载体，todo_write）----------

  private static final int TODO_MAX_ITEMS = 50;
  /**
   * Item texts are cut to this many characters after stripping, instead of rejecting long items.
   */
  private static final int TODO_TEXT_MAX = 300;
  /** 注入系统提示的清单块硬上限，防清单膨胀 token。 */
  private static final int TODO_BLOCK_MAX = 4096;

  /** 会话作用域清单文件。 */
  Path todoFile() {
    return config.sessionArtifactsDir(sessionId).resolve("todo.json");
  }

  private String todoWrite(Object raw, boolean[] rejected) {
    // The whole list is validated before writing; one bad item rejects the entire write and leaves
    // the previous file in place.
    List<Map<String, Object>> items = parseTodoItems(raw);
    if (items == null) {
      rejected[0] = true;
      return "[error] todo_write 入参非法：items 必须是非空数组（≤" + TODO_MAX_ITEMS + " 项），每项含非空 text，"
          + "status ∈ pending|in_progress|completed。";
    }
    try {
      Path f = todoFile();
      Files.createDirectories(f.getParent());
      // The list is stored as JSON, so each write replaces the whole list.
      Files.writeString(f, LlmClient.toJson(items));
    } catch (Exception e) {
      rejected[0] = true;
      return "[error] 任务清单落盘失败: " + e.getClass().getSimpleName() + ": " + e.getMessage();
    }
    return renderTodo(items, true);
  }

  private static List<Map<String, Object>> parseTodoItems(Object raw) {
    if (!(raw instanceof List<?> list) || list.isEmpty() || list.size() > TODO_MAX_ITEMS) return null;
    List<Map<String, Object>> out = new ArrayList<>();
    for (Object o : list) {
      if (!(o instanceof Map<?, ?> m)) return null;
      Object text = m.get("text");
      if (text == null || String.valueOf(text).isBlank()) return null;
      String t = String.valueOf(text).strip();
      if (t.length() > TODO_TEXT_MAX) t = t.substring(0, TODO_TEXT_MAX);
      // A missing status becomes pending; a present status is stripped and must be pending,
      // in_progress or completed.
      String status = m.get("status") == null ? "pending" : String.valueOf(m.get("status")).strip();
      if (!TODO_STATUSES.contains(status)) return null;
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("text", t);
      item.put("status", status);
      out.add(item);
    }
    return out;
  }

  /** 当前清单（无文件/读失败→空）。 */
  public List<Map<String, Object>> todoItems() {
    try {
      Path f = todoFile();
      // A missing file, a non-list document or any read or parse error all produce an empty list
      // rather than an error.
      if (!Files.isRegularFile(f)) return List.of();
      Object parsed = Json.parse(Files.readString(f));
      if (!(parsed instanceof List<?> list)) return List.of();
      List<Map<String, Object>> out = new ArrayList<>();
      for (Object o : list) {
        // Entries without text are skipped, and status is not validated here, so whatever the file
        // holds is read back leniently.
        if (o instanceof Map<?, ?> m && m.get("text") != null) {
          Map<String, Object> item = new LinkedHashMap<>();
          item.put("text", String.valueOf(m.get("text")));
          item.put("status", m.get("status") == null ? "pending" : String.valueOf(m.get("status")));
          out.add(item);
        }
      }
      return out;
    } catch (Exception e) {
      return List.of();
    }
  }

  /** 注入系统提示的「当前任务清单」块（无清单→空串）。 */
  public String todoBlock() {
    List<Map<String, Object>> items = todoItems();
    if (items.isEmpty()) return "";
    String block = "当前任务清单（由 todo_write 维护，多轮跟踪用）：\n" + renderTodo(items, false);
    if (block.length() <= TODO_BLOCK_MAX) return block;
    return block.substring(0, TODO_BLOCK_MAX) + "\n...[清单过长已截断]";
  }

  private static String renderTodo(List<Map<String, Object>> items, boolean withHeader) {
    int pending = 0, doing = 0, done = 0;
    for (Map<String, Object> it : items) {
      String st = String.valueOf(it.get("status"));
      // Any status other than completed or in_progress counts as pending, which matters for
      // leniently read files.
      if ("completed".equals(st)) done++;
      else if ("in_progress".equals(st)) doing++;
      else pending++;
    }
    StringBuilder sb = new StringBuilder();
    if (withHeader)
      sb.append("[todo] 已更新 ").append(items.size()).append(" 项（pending ").append(pending)
          .append(" / in_progress ").append(doing).append(" / completed ").append(done).append("）\n");
    for (Map<String, Object> it : items) {
      String st = String.valueOf(it.get("status"));
      // completed shows [x], in_progress shows [~], and anything else shows [ ].
      String mark = "completed".equals(st) ? "[x]" : "in_progress".equals(st) ? "[~]" : "[ ]";
      sb.append(mark).append(' ').append(it.get("text")).append('\n');
    }
    return sb.toString().stripTrailing();
  }

  private static final Set<String> TODO_STATUSES =
      Set.of("pending", "in_progress", "completed");
}
