package cn.telvelin.coding;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

/**
 * 一轮多个工具调用的批执行（读写锁模型）。
 *
 * <p>{@link #run(List)} 返回的顺序与输入严格一致。每个工具分类为 <em>concurrent</em>
 * （可并行）或 <em>exclusive</em>：exclusive 走写锁，独占执行，且按调用顺序在前序条目全部结束后
 * 才开始、其后的条目等它结束；concurrent 走读锁，相邻的可并行。
 * 并行度为 1 且不限时时不启动线程池，顺序执行。
 */
final class ToolBatch implements AutoCloseable {

    /**
     * 单个工具条目：名字 + 实际执行器。执行器拿到 {@code boolean[1] rejected} 占位，
     * 需标记被拒（如权限拒绝）时写入 {@code true}。
     */
    record Item(String name, Function<boolean[], String> execute) {}

    /** 单个工具的执行结果。 */
    record Result(String name, String output, boolean rejected) {}

    private final int concurrency;
    private final boolean parallelWrites;
    private final int toolTimeoutSec;
    private final ExecutorService pool;
    /**
     * The fair lock stops a queued exclusive tool from being starved by a stream of concurrent
     * readers.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    ToolBatch(int concurrency, boolean parallelWrites) {
        this(concurrency, parallelWrites, 0);
    }

    /**
     * 单工具等待预算（秒，{@code 0}=不限）：等待超过 {@code toolTimeoutSec} 时取消该工具
     * （中断其线程）并返回超时错误串，其余工具继续。
     */
    ToolBatch(int concurrency, boolean parallelWrites, int toolTimeoutSec) {
        // Values below 1 are clamped, so a concurrency of 0 runs sequentially.
        this.concurrency = Math.max(1, concurrency);
        this.parallelWrites = parallelWrites;
        this.toolTimeoutSec = Math.max(0, toolTimeoutSec);
        // A timeout needs a pool even at concurrency 1, because the wait can only be bounded
        // through Future.get.
        boolean needPool = this.concurrency > 1 || this.toolTimeoutSec > 0;
        this.pool = needPool
                ? Executors.newFixedThreadPool(this.concurrency, r -> {
                    Thread t = new Thread(r, "moe-tool");
                    t.setDaemon(true);
                    return t;
                })
                : null;
    }

    boolean isConcurrent() {
        return pool != null;
    }

    int concurrency() {
        return concurrency;
    }

    int toolTimeoutSec() {
        return toolTimeoutSec;
    }

    /**
     * 批量执行 {@code items}，返回与输入位置一致的结果列表（异常已归一化为
     * {@link Result#output} 的 {@code [error]} 串）。{@code items} 为 null 或空 → 空列表。
     */
    List<Result> run(List<Item> items) {
        if (items == null || items.isEmpty()) return List.of();
        if (pool == null) {
            List<Result> out = new ArrayList<>(items.size());
            for (Item it : items) out.add(exec(it));
            return out;
        }
        List<Future<Result>> futures = new ArrayList<>(items.size());
        int fence = 0; // 最近一个 exclusive 条目之后的位置
        for (Item it : items) {
            // All items are submitted before any result is awaited, but each first waits for the
            // items it must follow: an exclusive item for every earlier item, any other item for
            // the last exclusive one before it (and so for everything before that). Runs of
            // concurrent items between exclusive ones still run side by side. Results are then
            // collected in input order, so the output index matches the input index.
            boolean exclusive = exclusive(it);
            List<Future<Result>> earlier = List.copyOf(futures.subList(0, exclusive ? futures.size() : fence));
            futures.add(pool.submit(() -> {
                awaitAll(earlier);
                return exec(it);
            }));
            if (exclusive) fence = futures.size();
        }
        List<Result> out = new ArrayList<>(items.size());
        for (int i = 0; i < futures.size(); i++) {
            try {
                // The timeout is counted from when this future starts being awaited, so with 10s a
                // later item can wait longer in total while earlier ones finish.
                out.add(toolTimeoutSec > 0
                        ? futures.get(i).get(toolTimeoutSec, TimeUnit.SECONDS)
                        : futures.get(i).get());
            } catch (TimeoutException te) {
                // 超时：取消该工具并以 error 串落账，继续处理其余结果。
                futures.get(i).cancel(true);
                out.add(new Result(items.get(i).name(),
                        "[error] 工具超时（" + toolTimeoutSec + "s，已放弃等待）: "
                        + items.get(i).name(), true));
            } catch (InterruptedException ie) {
                // 取消（ACP session/cancel、TUI 取消）：中断仍在跑的工具（run_cmd 随之杀进程树），不再等待。
                for (Future<Result> f : futures) f.cancel(true);
                Thread.currentThread().interrupt();
                futureFailure(items.get(i), ie, out);
            } catch (Exception e) {
                // exec 自身已 try/catch，此处理论不触发；触发时以 error 串归一化。
                futureFailure(items.get(i), e, out);
            }
        }
        return out;
    }

    private static void futureFailure(Item item, Exception e, List<Result> out) {
        Throwable c = e.getCause() != null ? e.getCause() : e;
        out.add(new Result(item.name(),
                "[error] 工具执行异常: " + c.getClass().getSimpleName()
                        + (c.getMessage() == null ? "" : ": " + c.getMessage()),
                true));
    }

    /**
     * 非 LOW 级别但仍允许并行执行的工具名单。
     */
    static final Set<String> DEFAULT_PARALLEL = Set.of(
            "task", "run_bg", "subagent_list", "subagent_output",
            "subagent_kill");

    /**
     * 判定工具是否可并行：LOW 级别 → true；名单命中 → true；其余 → false。
     */
    static boolean parallelSafe(String name) {
        if (name == null) return false;
        if (PermissionGate.level(name) == PermissionGate.Level.LOW) return true;
        return DEFAULT_PARALLEL.contains(name);
    }

    /** With parallelWrites on, every tool takes the read lock, so nothing runs exclusively. */
    private boolean exclusive(Item it) {
        return !parallelSafe(it.name()) && !parallelWrites;
    }

    /** 等前序条目结束（成功、失败、超时取消均算结束）；被中断则抛出，本条目不再执行。 */
    private static void awaitAll(List<Future<Result>> earlier) throws InterruptedException {
        for (Future<Result> f : earlier) {
            try {
                f.get();
            } catch (ExecutionException | CancellationException ignored) {
                // 前序的失败或取消不影响本条目
            }
        }
    }

    private Result exec(Item it) {
        Lock l = exclusive(it) ? lock.writeLock() : lock.readLock();
        l.lock();
        try {
            boolean[] rejected = new boolean[1];
            String output = it.execute().apply(rejected);
            // A null output is stored as "" so callers never see null.
            return new Result(it.name(), output == null ? "" : output, rejected[0]);
        } catch (Throwable t) {
            // 归一化为 [error] 串并标记为被拒。
            return new Result(it.name(),
                    "[error] 工具执行异常: " + t.getClass().getSimpleName()
                            + (t.getMessage() == null ? "" : ": " + t.getMessage()),
                    true);
        } finally {
            // Unlocking in finally means a throwing tool cannot leave the lock held and block
            // later items.
            l.unlock();
        }
    }

    @Override
    public void close() {
        // shutdown does not interrupt tools that are still running; its daemon threads do not keep
        // the JVM alive.
        if (pool != null) pool.shutdown();
    }
}
