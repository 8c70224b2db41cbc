/*
 * Supplies fixed sample devices, tasks, events and log lines, with timestamps set relative to the
 * current clock. devices is built once, when the object first loads. tasks, events and logs
 * rebuild their lists on every call from a fresh now, so their times stay a fixed distance from
 * the call. The tasks cover running, awaiting-confirmation, success, unknown and failed states,
 * each stored as its TaskStatus wire value. events and logs stamp every entry with the task id
 * passed in.
 */
package com.beldarex.app.data

import kotlin.random.Random

// ═══════════════════════════════════════════════════════════
// Mock 数据
// ═══════════════════════════════════════════════════════════
object Mock {
    /**
     * Evaluated once at initialisation, so last_seen_at is frozen at that moment: dev_mock_1 reads
     * as just seen and dev_mock_2 as 3,600,000 ms (one hour) earlier, and neither advances on
     * later reads.
     */
    val devices: List<Device> = listOf(
        Device(device_id = "dev_mock_1", name = "DESKTOP-WIN11", os = "Windows", os_version = "10.0.22631", agent_version = "0.1.0", online = true, last_seen_at = System.currentTimeMillis(), capabilities = listOf("codebuddy","rustdesk")),
        Device(device_id = "dev_mock_2", name = "OFFICE-PC", os = "Windows", os_version = "10.0.19045", agent_version = "0.1.0", online = false, last_seen_at = System.currentTimeMillis()-3600000, capabilities = listOf("codebuddy")),
    )
    fun tasks(): List<Task> {
        // Captured once so every offset in the list shares one base. For example, tsk_mock_2's
        // confirmation expires at now+600000, ten minutes after the call, and the task was created
        // 1,800,000 ms (thirty minutes) before it.
        val now = System.currentTimeMillis()
        return listOf(
            Task(task_id = "tsk_mock_1", device_id = "dev_mock_1", title = "给 UserService 补充单元测试", instruction = "在 src/service/user_service.py 上补充 pytest 单测，覆盖登录失败分支", status = TaskStatus.RUNNING.wire, phase = "编写测试用例", progress = 45, workdir = "D:\\code\\demo", created_at = now-600000, updated_at = now-5_000),
            Task(task_id = "tsk_mock_2", device_id = "dev_mock_1", title = "优化订单查询慢 SQL", instruction = "分析 orders 表慢查询并新增索引", status = TaskStatus.AWAITING_CONFIRM.wire, phase = "等待确认", progress = 55, confirmation = Confirmation("cfm_mock_1", "是否允许执行 ALTER TABLE orders ADD INDEX idx_uid_status？", listOf("approve","reject","text"), now+600000), created_at = now-1800000, updated_at = now-30_000),
            Task(task_id = "tsk_mock_3", device_id = "dev_mock_1", title = "把 README 翻译成英文", instruction = "把 README.md 翻译为英文并保留代码块", status = TaskStatus.SUCCESS.wire, phase = "已完成", progress = 100, result = TaskResult("success", 0.95, 0, "已完成翻译，新增 README.en.md", verified_at = now-900000, verified_levels = mapOf("process" to "pass", "artifact" to "pass", "semantic" to "pass"), verdict_trace = VerdictTrace(listOf(LevelVerdict("process","pass","exit_code=0 duration=42s"), LevelVerdict("artifact","pass","README.en.md size=8.2KB"), LevelVerdict("semantic","pass","coverage=0.72 threshold=0.45")), decided_status = "success", reason = "三级校验全部通过")), artifacts = listOf(Artifact("art_mock_1","README.en.md", size = 8_392, mime = "text/markdown", download_url = "/api/v1/files/art_mock_1/download")), created_at = now-3600000, updated_at = now-900_000),
            Task(task_id = "tsk_mock_4", device_id = "dev_mock_1", title = "整理上周周报数据", instruction = "汇总上周数据生成周报", status = TaskStatus.UNKNOWN.wire, phase = "环境异常", progress = 40, result = TaskResult("unknown", 0.0, summary = "检测到主机休眠，缺少可判定证据，标记为未知", verified_at = now-1_200_000), created_at = now-7200000, updated_at = now-1_200_000),
            Task(task_id = "tsk_mock_5", device_id = "dev_mock_2", title = "重构支付回调模块", instruction = "重构 payment/callback 并补充测试", status = TaskStatus.FAILED.wire, phase = "执行失败", progress = 70, result = TaskResult("failed", 0.9, 1, "CodeBuddy 返回非零退出码", "TOOL_EXIT", "exit_code=1", now-5_400_000), created_at = now-8640000, updated_at = now-5_400_000),
        )
    }
    fun events(taskId: String): List<TaskEvent> {
        // The offsets place the three events 10 min, 9 min 50 s and 6 min 40 s before the call,
        // with progress rising through 0, 10 and 45.
        val now = System.currentTimeMillis()
        return listOf(
            TaskEvent(1, taskId, "task.created", "pending", "已创建", 0, "任务已创建", "info", now - 600_000),
            TaskEvent(2, taskId, "task.status", "running", "读取工作区", 10, "CodeBuddy 已启动", "info", now - 590_000),
            TaskEvent(3, taskId, "task.status", "running", "编写代码", 45, "正在写入测试文件", "info", now - 400_000),
        )
    }
    fun logs(taskId: String): List<LogLine> {
        // seq_no runs from 1 to 4 in ascending time order. Only the first line has source agent;
        // the rest come from stdout.
        val now = System.currentTimeMillis()
        return listOf(
            LogLine(taskId, 1, "info", "任务已下发到设备", "agent", now - 600_000),
            LogLine(taskId, 2, "info", "CodeBuddy 适配器初始化完成", "stdout", now - 595_000),
            LogLine(taskId, 3, "info", "读取工作区快照完成（128 个文件）", "stdout", now - 590_000),
            LogLine(taskId, 4, "info", "正在生成测试用例…", "stdout", now - 400_000),
        )
    }
    /**
     * The upper bound of nextInt is exclusive, so the suffix falls between 1000 and 9998. Ids can
     * repeat across calls.
     */
    fun newTaskId(): String = "tsk_mock_" + Random.nextInt(1000, 9999)
}
