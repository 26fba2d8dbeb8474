package com.jalneto.firstaudit.ui.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.TodoModelView
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.DelegatesExt
import com.jalneto.firstaudit.extensions.convertCalendarToString
import com.jalneto.firstaudit.extensions.getStartDayCalendar
import com.jalneto.firstaudit.extensions.leftAnimation
import com.jalneto.firstaudit.extensions.rightAnimation
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.toast
import com.jalneto.firstaudit.extensions.vibrate
import com.jalneto.firstaudit.helper.PreCachingLayoutManager
import com.jalneto.firstaudit.helper.TodoHelper
import com.jalneto.firstaudit.ui.adapters.TodoAdapter
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import kotlin.LazyThreadSafetyMode
import java.util.Calendar

class TodoActivity : AppCompatActivity(), TodoAdapter.TodoOnItemClickListener {

    /**
     * This single list is cleared and refilled on every refresh before being handed to the adapter
     * again.
     */
    private var todoListModelView: ArrayList<TodoModelView> = ArrayList()
    /**
     * Unsynchronized lazy init is enough here, because the adapter is first touched in onCreate on
     * the main thread.
     */
    private val todoAdapter: TodoAdapter by lazy(LazyThreadSafetyMode.NONE) {
        TodoAdapter(this)
    }

    companion object {
        fun launch(context: Context) = context.startActivity(Intent(context, TodoActivity::class.java))
    }

    val username: String by DelegatesExt.preference(this, "KeyUserName", "")

    private val selectedCalendar: Calendar by lazy(LazyThreadSafetyMode.NONE) {
        getStartDayCalendar()
    }

    private val currentCalendar: Calendar by lazy(LazyThreadSafetyMode.NONE) {
        getStartDayCalendar()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_todo)

        findViewById<RecyclerView>(R.id.todoListRecycleView).adapter = todoAdapter
        findViewById<RecyclerView>(R.id.todoListRecycleView).setBackgroundColor(configurationModules.colors.c1)
        findViewById<RecyclerView>(R.id.todoListRecycleView).layoutManager = PreCachingLayoutManager(this)
        // Keeps up to 20 off-screen rows alive so that they can be rebound without being
        // recreated.
        findViewById<RecyclerView>(R.id.todoListRecycleView).setItemViewCacheSize(20)

        configureView()

        // Only year, month and day are overwritten, so the time fields keep the values set by
        // getStartDayCalendar. monthOfYear goes straight into Calendar.set, matching the
        // zero-based Calendar.MONTH used to open the picker.
        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            selectedCalendar.set(year, monthOfYear, dayOfMonth)
            refreshTodoListListAdapter()
            vibrate()
            toast(selectedCalendar.convertCalendarToString(), Toast.LENGTH_SHORT)
        }

        findViewById<TextView>(R.id.todoTodayTextView).setOnClickListener {
            val todayCalendar = getStartDayCalendar()
            // Example: if the 5th is shown and today is the 3rd, selectedCalendar moves back and
            // the refresh slides the list to the right.
            selectedCalendar.set(todayCalendar[Calendar.YEAR], todayCalendar[Calendar.MONTH], todayCalendar[Calendar.DAY_OF_MONTH])
            vibrate()

            findViewById<TextView>(R.id.tagTextView).text = selectedCalendar.convertCalendarToString("EEEE dd.MM.yyyy")

            refreshTodoListListAdapter()
        }


        findViewById<ImageButton>(R.id.selectTodoDayButton).setOnClickListener {
            // The picker opens on the day currently displayed, not on today.
            val datePickerDialog = DatePickerDialog.newInstance(
                    dateSetListener,
                    currentCalendar[Calendar.YEAR],
                    currentCalendar[Calendar.MONTH],
                    currentCalendar[Calendar.DAY_OF_MONTH])
            datePickerDialog.accentColor = configurationModules.colors.c2
            datePickerDialog.show(supportFragmentManager, "Datepickerdialog")
        }

        findViewById<ImageView>(R.id.buttonBackTodo).setOnClickListener { finish() }
    }

    /**
     * Order matters: the direction comparison must run before currentCalendar is overwritten on
     * the last line. When both calendars compare equal, the list is reloaded without animation.
     */
    private fun refreshTodoListListAdapter() {
        findViewById<TextView>(R.id.tagTextView).text = selectedCalendar.convertCalendarToString("EEEE dd.MM.yyyy")

        todoListModelView.clear()

        todoListModelView.addAll(TodoHelper(this).getTodoList(username, selectedCalendar))
        todoAdapter.setList(todoListModelView)

        // left or right animation of todoView
        if (currentCalendar > selectedCalendar) {
            // A selected day earlier than the shown one slides the list right by the layout width;
            // a later day slides it left.
            findViewById<RecyclerView>(R.id.todoListRecycleView)?.rightAnimation(findViewById<ConstraintLayout>(R.id.todoLayout).width)

        } else if (currentCalendar < selectedCalendar) {
            findViewById<RecyclerView>(R.id.todoListRecycleView)?.leftAnimation(findViewById<ConstraintLayout>(R.id.todoLayout).width)

        }

        // Copies the instant rather than the object reference, so the two calendars stay
        // independent for the next comparison.
        currentCalendar.time = selectedCalendar.time
    }

    /**
     * Performs the initial load after onCreate, and a reload whenever the activity returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        refreshTodoListListAdapter()
    }

    /**
     * onRestart is followed by onStart and onResume, so after a restart this refresh runs before
     * the one in onResume.
     */
    override fun onRestart() {
        super.onRestart()
        refreshTodoListListAdapter()
    }

    private fun configureView() {
        // force to portrait mode
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // change status bar background
        changStatusBarColor(configurationModules.colors.c1)

        findViewById<TextView>(R.id.todoHeaderTextView)?.setTextColor(configurationModules.colors.c2)
        findViewById<ConstraintLayout>(R.id.todoLayout).setBackgroundColor(configurationModules.colors.c1)

        findViewById<ImageView>(R.id.buttonBackTodo)?.setBackgroundColor(configurationModules.colors.c2)

        findViewById<TextView>(R.id.tagTextView)?.setTextColor(configurationModules.colors.c2)
        findViewById<TextView>(R.id.todoTodayTextView)?.setTextColor(configurationModules.colors.c2)

        findViewById<ImageButton>(R.id.selectTodoDayButton)?.backgroundTintList = ColorStateList.valueOf(configurationModules.colors.c2)
    }

    override fun itemClicked(item: TodoModelView) {
        TodoHelper(this).onItemClicked(item)
    }
}
