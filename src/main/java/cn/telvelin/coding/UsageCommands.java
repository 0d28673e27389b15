/*
 * Sums prompt and completion token counts over locally stored sessions whose creation time falls
 * in a date window. It estimates a cost from the per-million-token prices in the loaded config and
 * prints either a JSON object or a text report. run gets the window start from resolveFrom and the
 * end from the end option. It filters the session list once, adding up totals while collecting the
 * matching rows, and then reuses those rows for the per-session detail. A cost is shown only when
 * at least one price is positive.
 */
package cn.telvelin.coding;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** {@code usage}：基于本地会话的 token / 费用统计。 */
final class UsageCommands {
    private UsageCommands() {
    }

    static int run(CliOptions o) {
        Config c = Config.load();
        SessionStore store = new SessionStore(c);
        Instant from = resolveFrom(o);
        // The end date is inclusive: a date D becomes midnight at the start of D+1 in the system
        // zone, so sessions created at any time on D still pass the isAfter check.
        Instant to = o.end == null
                ? Instant.now()
                : LocalDate.parse(o.end).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant();

        List<SessionStore.SessionMeta> rows = new ArrayList<>();
        long tp = 0, tc = 0;
        for (SessionStore.SessionMeta m : store.list()) {
            // Sessions with no creation time are skipped. Both bounds are inclusive because only
            // times strictly before from or strictly after to are excluded.
            if (m.createdAt() == null || m.createdAt().isBefore(from) || m.createdAt().isAfter(to)) {
                continue;
            }
            rows.add(m);
            tp += m.promptTokens();
            tc += m.completionTokens();
        }
        long total = tp + tc;
        // Example: 2,000,000 prompt tokens at 3.0 and 500,000 completion tokens at 15.0 give 6.0 +
        // 7.5 = 13.5.
        double cost = (tp / 1_000_000.0 * c.priceInPerMtok) + (tc / 1_000_000.0 * c.priceOutPerMtok);
        boolean priced = c.priceInPerMtok > 0 || c.priceOutPerMtok > 0;

        if ("json".equals(o.format)) {
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("from", from.toString());
            root.put("to", to.toString());
            root.put("sessions", rows.size());
            root.put("promptTokens", tp);
            root.put("completionTokens", tc);
            root.put("totalTokens", total);
            // Null marks that no price is configured, which keeps it apart from a computed zero; a
            // priced cost is rounded to four decimals.
            root.put("cost", priced ? round(cost) : null);
            List<Map<String, Object>> detail = new ArrayList<>();
            for (SessionStore.SessionMeta m : rows) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("id", m.id());
                r.put("title", m.title());
                r.put("createdAt", m.createdAt() == null ? null : m.createdAt().toString());
                r.put("promptTokens", m.promptTokens());
                r.put("completionTokens", m.completionTokens());
                detail.add(r);
            }
            root.put("items", detail);
            System.out.println(LlmClient.toJson(root));
            return ExitCodes.OK;
        }

        System.out.println("moe-coding usage（本地会话统计；非云端账单）");
        // The end label uses the given end date rather than the computed instant, because to
        // already points at the following midnight and would show one day too late.
        System.out.println("  时间范围 : " + LocalDate.ofInstant(from, ZoneId.systemDefault())
                + " → " + (o.end == null ? LocalDate.ofInstant(to, ZoneId.systemDefault()) : LocalDate.parse(o.end)));
        System.out.println("  会话数   : " + rows.size());
        System.out.println("  token    : prompt " + tp + " + completion " + tc + " = " + total);
        System.out.println("  成本     : " + (priced
                ? String.format(Locale.ROOT,
                "%.4f（in=%.3f / out=%.3f 每百万 token）", cost, c.priceInPerMtok, c.priceOutPerMtok)
                : "未估算（设 MOE_CODING_PRICE_IN / MOE_CODING_PRICE_OUT 单价后可算）"));
        System.out.println("  明细:");
        if (rows.isEmpty()) {
            System.out.println("    （该范围内无会话）");
        } else {
            for (SessionStore.SessionMeta m : rows) {
                System.out.printf("    %-10s p=%-8d c=%-8d %s%n",
                        m.id(), m.promptTokens(), m.completionTokens(),
                        m.title() == null ? "" : abbreviate(m.title(), 40));
            }
        }
        return ExitCodes.OK;
    }

    private static Instant resolveFrom(CliOptions o) {
        if (o.start != null) {
            return LocalDate.parse(o.start).atStartOfDay(ZoneId.systemDefault()).toInstant();
        }
        // Days defaults to 30 and is clamped to at least 1, and a start date overrides it. The
        // window reaches back from now in 86,400-second steps, so 7 days means exactly 604,800
        // seconds earlier, not local midnight.
        int days = o.days == null ? 30 : Math.max(1, o.days);
        return Instant.now().minusSeconds(86400L * days);
    }

    private static double round(double v) {
        // Example: 1.234567 becomes 12345.67, rounds to 12346, and ends as 1.2346.
        return Math.round(v * 10000.0) / 10000.0;
    }

    private static String abbreviate(String s, int max) {
        // Longer strings keep the first max characters plus "...", so a 50-character title with
        // max 40 prints as 43 characters.
        return s.length() <= max ? s : s.substring(0, max) + "...";
    }
}
