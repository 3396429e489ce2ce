/*
 * Holds the call log, message, scheduled-message and statistics data as state flows. Every read
 * and write against Repo and SmsScheduler runs on the IO dispatcher inside viewModelScope. Each
 * mutating method does its work, emits a one-off toast text, then calls refresh so the three lists
 * are reloaded from storage rather than patched in memory. Statistics load only through loadStats;
 * refresh never touches them.
 */
package com.ixtavan.contactor

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The three lists stay empty until the first refresh completes.
     */
    private val _calls = MutableStateFlow<List<CallEntry>>(emptyList())
    val calls: StateFlow<List<CallEntry>> = _calls.asStateFlow()

    private val _sms = MutableStateFlow<List<SmsEntry>>(emptyList())
    val sms: StateFlow<List<SmsEntry>> = _sms.asStateFlow()

    private val _scheduled = MutableStateFlow<List<ScheduledSms>>(emptyList())
    val scheduled: StateFlow<List<ScheduledSms>> = _scheduled.asStateFlow()

    /**
     * Null both before the first loadStats call and while one is running.
     */
    private val _stats = MutableStateFlow<Stats.Summary?>(null)
    val stats: StateFlow<Stats.Summary?> = _stats.asStateFlow()

    /**
     * With no replay and no buffer, emit suspends until every active collector takes the text, and
     * a text emitted while nothing collects is dropped.
     */
    private val _toast = MutableSharedFlow<String>()
    val toast: SharedFlow<String> = _toast.asSharedFlow()

    /**
     * The three loads run one after another, and the flows are assigned only after all of them
     * finish, so a slow load delays every list.
     */
    fun refresh(): Job = viewModelScope.launch {
        val ctx = getApplication<Application>()
        val calls = withContext(Dispatchers.IO) { Repo.loadCalls(ctx) }
        val sms = withContext(Dispatchers.IO) { Repo.loadSms(ctx) }
        val scheduled = withContext(Dispatchers.IO) { SmsScheduler.all(ctx) }
        _calls.value = calls
        _sms.value = sms
        _scheduled.value = scheduled
    }

    // Loads the full logs on a worker thread
    fun loadStats(): Job = viewModelScope.launch {
        val ctx = getApplication<Application>()
        // Clearing first drops any older summary while the full logs are being read.
        _stats.value = null                                  // null = loading
        _stats.value = withContext(Dispatchers.IO) {
            Stats.summarize(Repo.loadAllCalls(ctx), Repo.loadAllSms(ctx))
        }
    }

    fun saveCall(e: CallEntry): Job = viewModelScope.launch {
        val ctx = getApplication<Application>()
        // Repo.saveCall yields a Result, so a failure becomes a toast instead of a thrown
        // exception.
        withContext(Dispatchers.IO) { Repo.saveCall(ctx, e) }
            .onSuccess { _toast.emit("Call log saved") }
            .onFailure { _toast.emit(it.message ?: "Save failed") }
        // refresh launches its own coroutine and is not joined, so the Job returned here can
        // complete before the lists are reloaded.
        refresh()
    }

    fun deleteCall(id: Long): Job = viewModelScope.launch {
        val ctx = getApplication<Application>()
        // The outcome is not inspected, so "Deleted" is shown whenever this call returns normally.
        withContext(Dispatchers.IO) { Repo.deleteCall(ctx, id) }
        _toast.emit("Deleted")
        refresh()
    }

    fun deleteAllCalls(): Job = viewModelScope.launch {
        val ctx = getApplication<Application>()
        // On success the value is the number of removed entries, which goes into the toast text.
        withContext(Dispatchers.IO) { Repo.deleteAllCalls(ctx) }
            .onSuccess { _toast.emit("Call log cleared (${it} entries)") }
            .onFailure { _toast.emit(it.message ?: "Delete failed") }
        refresh()
    }

    fun saveSms(e: SmsEntry): Job = viewModelScope.launch {
        val ctx = getApplication<Application>()
        withContext(Dispatchers.IO) { Repo.saveSms(ctx, e) }
            .onSuccess { _toast.emit("Message saved") }
            .onFailure { _toast.emit(it.message ?: "Save failed") }
        refresh()
    }

    fun deleteSms(id: Long): Job = viewModelScope.launch {
        val ctx = getApplication<Application>()
        withContext(Dispatchers.IO) { Repo.deleteSms(ctx, id) }
        _toast.emit("Deleted")
        refresh()
    }

    fun deleteAllSms(): Job = viewModelScope.launch {
        val ctx = getApplication<Application>()
        withContext(Dispatchers.IO) { Repo.deleteAllSms(ctx) }
            .onSuccess { _toast.emit("Messages cleared (${it} entries)") }
            .onFailure { _toast.emit(it.message ?: "Delete failed") }
        refresh()
    }

    fun sendNowSms(address: String, body: String): Job = viewModelScope.launch {
        val ctx = getApplication<Application>()
        // runCatching turns a thrown exception into the failure branch. A false return still takes
        // the success branch and shows "Send failed".
        withContext(Dispatchers.IO) { runCatching { SmsScheduler.sendNow(ctx, address, body) } }
            .onSuccess { _toast.emit(if (it) "Message sent" else "Send failed") }
            .onFailure { _toast.emit(it.message ?: "Send failed") }
        refresh()
    }

    fun scheduleSms(address: String, body: String, at: Long): Job = viewModelScope.launch {
        val ctx = getApplication<Application>()
        withContext(Dispatchers.IO) {
            // The value returned by schedule is not inspected, so any normal return is reported as
            // scheduled.
            runCatching { SmsScheduler.schedule(ctx, address, body, at) }
        }.onSuccess { _toast.emit("Message scheduled") }
            .onFailure { _toast.emit(it.message ?: "Scheduling failed") }
        refresh()
    }

    fun cancelScheduled(id: Long): Job = viewModelScope.launch {
        val ctx = getApplication<Application>()
        // As with the deletes, only a normal return is needed before the confirmation toast.
        withContext(Dispatchers.IO) { SmsScheduler.cancel(ctx, id) }
        _toast.emit("Schedule removed")
        refresh()
    }
}
