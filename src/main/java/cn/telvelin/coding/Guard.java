/*
 * Watches tool calls and their results for two stall patterns and returns a Verdict with a
 * reminder when one reaches its threshold. observe runs before each call and compares a
 * tool-plus-sorted-arguments signature with the previous one. observeResult runs after each call
 * and counts consecutive failures of one tool.
 */
package cn.telvelin.coding;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 卡死哨兵（引擎级，无模型介入）。防两类重复导致的阻塞：
 * <ol>
 *   <li>**完全重复**：连续 N 次「工具 + 参数」完全一致，
 *       → 给模型一条「换策略」的提醒。</li>
 *   <li>**连续同工具失败**：同一工具反复失败/被拒绝，→ 提醒更换策略。</li>
 * </ol>
 * 极轻量：只记住上一次调用签名与上一个失败工具；提醒后需再累积一个阈值的次数才会再次提醒。
 */
final class Guard {

    private final int repeatThreshold;   // 完全重复阈（至少 2）
    private final int failThreshold;     // 同工具连续失败阈（至少 2）

    private String lastSignature;
    private int consecutiveRepeats;
    private int remindedAt;              // 上次提醒时的 repeat 值（用于冷却）

    private String lastFailedTool;
    private int failStreak;
    private int failRemindedAt;

    Guard(int repeatThreshold, int failThreshold) {
        // Values below 2 are raised to 2, so a threshold of 0 or 1 cannot make every call remind.
        this.repeatThreshold = Math.max(2, repeatThreshold);
        this.failThreshold = Math.max(2, failThreshold);
    }

    record Verdict(boolean remind, String message, int repeats) {
        static Verdict none() { return new Verdict(false, null, 0); }
    }

    /**
     * 观察一次调用意图（在执行前）。返回是否需要提醒本步。
     * 提醒后，需再连续重复 repeatThreshold 次才会再次提醒。
     */
    Verdict observe(String tool, Map<String, Object> args) {
        String sig = tool + " " + canonical(args);
        if (sig.equals(lastSignature)) {
            consecutiveRepeats++;
        } else {
            lastSignature = sig;
            consecutiveRepeats = 1;
            remindedAt = 0;
        }
        // Example with threshold 3: repeats 1 and 2 pass, 3 reminds and sets remindedAt to 3, 4
        // and 5 pass because 4-3 and 5-3 are below 3, and 6 reminds again.
        if (consecutiveRepeats >= repeatThreshold && consecutiveRepeats - remindedAt >= repeatThreshold) {
            remindedAt = consecutiveRepeats;
            return new Verdict(true, "[guard] 已连续 " + consecutiveRepeats
                    + " 次以**相同参数**调用同一工具 `" + tool + "`。请换策略：改用不同参数/不同工具，"
                    + "或直接说明阻塞原因并停止重试。", consecutiveRepeats);
        }
        return Verdict.none();
    }

    /**
     * 观察工具结果（在执行后）。若该工具连续失败达阈值，返回提醒。
     * rejected=true 表示工具返回了错误/被拒；成功则清零失败计数。
     */
    Verdict observeResult(String tool, boolean rejected) {
        if (!rejected) {
            lastFailedTool = null;
            failStreak = 0;
            failRemindedAt = 0;
            return Verdict.none();
        }
        // A null tool never matches, so each null failure restarts the streak at 1 and can never
        // reach the threshold.
        if (tool != null && tool.equals(lastFailedTool)) {
            failStreak++;
        } else {
            lastFailedTool = tool;
            failStreak = 1;
            failRemindedAt = 0;
        }
        if (failStreak >= failThreshold && failStreak - failRemindedAt >= failThreshold) {
            failRemindedAt = failStreak;
            return new Verdict(true, "[guard] 工具 `" + tool + "` 已连续失败 " + failStreak
                    + " 次。请勿原地重试：先读错误原文，改参数/换路径/换工具，或向上报告阻塞。",
                    failStreak);
        }
        return Verdict.none();
    }

    /** 完全重复阈值。 */
    int repeatThreshold() { return repeatThreshold; }

    /** map → 规范化字符串（按 key 排序，便于相等比较）。 */
    static String canonical(Map<String, Object> args) {
        if (args == null || args.isEmpty()) return "{}";
        // Keys are inserted in sorted order, so argument maps holding equal entries in different
        // orders produce the same signature input.
        Map<String, Object> sorted = new LinkedHashMap<>();
        args.keySet().stream().sorted().forEach(k -> sorted.put(k, args.get(k)));
        return LlmClient.toJson(sorted);
    }
}
