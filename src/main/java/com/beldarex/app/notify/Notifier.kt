/*
 * Posts task notifications on two channels and keeps an in-memory history of them for the messages
 * screen, newest first. init must run before any post: it stores the application context and, on
 * API 26 and up, creates the routine and high-importance channels. The four notify functions only
 * choose a channel, a fixed title and a text. They then hand off to post, which builds a
 * notification that opens the task and prepends an entry to the shared history.
 */
package com.beldarex.app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.MutableLiveData
import com.beldarex.app.R
import com.beldarex.app.data.Task
import com.beldarex.app.ui.TaskDetailActivity

/** 任务通知：完成 / 失败 / 未知 / 待确认；每条同时留给「消息」页，最新的在前。 */
object Notifier {
    private const val CHANNEL_TASK = "task"
    private const val CHANNEL_ALERT = "alert"

    data class Message(val task_id: String, val title: String, val body: String, val ts: Long)

    val messages = MutableLiveData<List<Message>>(emptyList())
    private val kept = mutableListOf<Message>()
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = appContext.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(CHANNEL_TASK, appContext.getString(R.string.notify_channel_task), NotificationManager.IMPORTANCE_DEFAULT))
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ALERT, appContext.getString(R.string.notify_channel_alert), NotificationManager.IMPORTANCE_HIGH))
        }
    }

    fun notifyDone(task: Task) = post(CHANNEL_TASK, task.task_id, "任务已完成", titleOf(task))
    fun notifyAlert(task: Task) = post(CHANNEL_ALERT, task.task_id, "任务失败", titleOf(task))
    fun notifyUnknown(task: Task) = post(CHANNEL_ALERT, task.task_id, "任务结果未知", titleOf(task))
    fun notifyConfirm(taskId: String, prompt: String) = post(CHANNEL_TASK, taskId, "任务等待确认", prompt)

    /**
     * A blank title falls back to the first 30 characters of the instruction, or all of it when
     * shorter.
     */
    private fun titleOf(t: Task) = t.title.ifBlank { t.instruction.take(30) }

    // One notification per task: the id comes from task_id, so a later one replaces it.
    private fun post(channel: String, taskId: String, title: String, text: String) {
        val open = Intent(appContext, TaskDetailActivity::class.java)
            .putExtra("task_id", taskId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code also comes from the task id, so each task keeps its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes its extra.
        val pi = PendingIntent.getActivity(appContext, taskId.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(appContext, channel)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title).setContentText(text)
            .setContentIntent(pi).setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(appContext).notify(taskId.hashCode(), n)
        // Posts may come from any thread, so the list is locked; postValue receives a copy, so
        // observers never see later inserts.
        synchronized(kept) {
            kept.add(0, Message(taskId, title, text, System.currentTimeMillis()))
            messages.postValue(kept.toList())
        }
    }
}
