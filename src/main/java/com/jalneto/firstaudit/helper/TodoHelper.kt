/*
 * Builds one user's to-do list for the date of a given calendar and decides what happens when an
 * entry is tapped. getTodoList expands each tour that has a notification date into occurrences
 * through createTodoForTour. createTodoForTour picks a schedule by the tour's period code and
 * passes each matching instant to createToDo. createToDo rebuilds the occurrence id, looks up a
 * stored FATodo with that id and derives state and labels from it. Stored FATodo rows for the user
 * that fall in the window and are not yet listed are added after that, and the list is sorted by
 * time. onItemClicked routes a tapped entry to a dialog or an activity by its day and state.
 */
package com.jalneto.firstaudit.helper

import android.content.Context
import android.util.Log

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.TodoModelView
import com.jalneto.firstaudit.domain.model.TodoPeriod
import com.jalneto.firstaudit.domain.model.TodoState
import com.jalneto.firstaudit.dpModel.FATodo
import com.jalneto.firstaudit.dpModel.MapperExtensions
import com.jalneto.firstaudit.extensions.convertCalendarToString
import com.jalneto.firstaudit.extensions.convertDateToString
import com.jalneto.firstaudit.extensions.convertStringToCalendar
import com.jalneto.firstaudit.extensions.getStartDayCalendar
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.ui.activities.AssignmentDetailViewActivity
import com.jalneto.firstaudit.ui.activities.StationViewActivity
import com.jalneto.firstaudit.ui.activities.TodoActivity
import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.queryFirst

import java.util.Calendar

import org.jetbrains.anko.startActivity

class TodoHelper(private val ctx: Context) {

    fun getTodoList(username: String, currentCalendar: Calendar): List<TodoModelView> {

        val list = arrayListOf<TodoModelView>()

       // getStartDayCalendar only creates the object, because its time is then replaced with
       // currentCalendar. The result is currentCalendar plus one day, so the window is 24 hours
       // from currentCalendar, e.g. 06:00 today up to 06:00 tomorrow.
       val startOfTomorrowCalendar = ctx.getStartDayCalendar()
        startOfTomorrowCalendar.time = currentCalendar.time
        startOfTomorrowCalendar.add(Calendar.DATE, 1);

        MapperExtensions.getJsonData().tours.forEach { tour ->

            val endNotificationDate = tour.end_notification_date?.get("date")
            // A tour without a notification date yields nothing, and return@forEach only skips to
            // the next tour. The end date may be null; only periods 5 and 6 read it.
            val notificationDate = tour.notification?.get("date") ?: return@forEach
            list.addAll(
                createTodoForTour(
                    tour.id,
                    username,
                    currentCalendar,
                    notificationDate,
                    tour.period,
                    tour.name,
                    tour.notification_days,
                    endNotificationDate
                )
            )
        }

        // Realm query of every FATodo saved for this user, whatever its date; the date filter is
        // applied in the loop below.
        val faTodos = FATodo().query { equalTo("username", username) }

        faTodos.forEach { todo ->

           val todoCalender = ctx.getStartDayCalendar()

            todoCalender.time =  todo.todoAt
            if(currentCalendar <= todoCalender && todoCalender < startOfTomorrowCalendar ) {

                if(list.firstOrNull { it.id == todo.todoId } == null) {

                    val period = TodoPeriod.getTodoPeriodFor(todo.period)

                    val tourId = todo.tourId

                    val todomodelview = TodoModelView(
                        id = todo.todoId,
                        tourId = tourId,
                        assignmentId = todo.todoAssignments?.firstOrNull()?.id ?: "",
                        username = username,
                        todoPeriod = period,
                        description = todo.description + "not: " + todo.createdAt.convertDateToString(),
                        station = todo.station,
                        time = ctx.string(
                            period.text
                        ) + ", " + todoCalender.convertCalendarToString("HH:mm"),
                        todoCalender = todoCalender,
                        state= TodoState.getTodoStateFor(todo.state),
                        isDeleted = todo.isDeleted
                    )
                    list.add(todomodelview)
                }

            }
        }
        // sortBy is stable, so entries at the same instant keep the generated-before-stored order.
        if(list.count() > 1) {
            list.sortBy { it.todoCalender }
        }

        list.forEach {
            Log.d("todo list", "id: ${it.id}, assignmentId: ${it.assignmentId}")
        }

        return list
    }

    /**
     * Expands one tour into the occurrences that concern currentCalendar's date. Each occurrence
     * uses today's date with the start's hour, minute and second. The list is empty when the start
     * day is later than currentCalendar, or when the period code is not 1–6, 10 or 11.
     */
    private fun createTodoForTour(
        tourId: Int,
        username: String,
        currentCalendar: Calendar,
        notificationDateString: String,
        notificationPeriod: Int,
        notificationDescription: String,
        notificationDays: String?,
        endNotificationTime: String?
    ):List<TodoModelView> {

        Log.d("todo", "*********** start createTodo ***********")

        Log.d("todo", "tourId: $tourId, " +
                "notificationPeriod:${notificationPeriod}, " +
                "notificationDays: $notificationDays, " +
                "endNotificationTime: ${endNotificationTime ?: "empty"}")

        val list = arrayListOf<TodoModelView>()

        // Holds one flag per weekday, split on 'x' and Monday first (see the index mapping below);
        // empty trailing pieces from a final 'x' are dropped. A null string gives a null array,
        // which makes every weekday check below fail.
        val notificationDaysArray = notificationDays?.split("x")?.dropLastWhile { it.isEmpty() }?.toTypedArray()

        Log.d("todo", "currentCalendar: ${currentCalendar.time}")
        val currentDayOfWeek = currentCalendar.get(Calendar.DAY_OF_WEEK)
        val currentDayOfMonth = currentCalendar.get(Calendar.DAY_OF_MONTH)
        val currentMonth = currentCalendar.get(Calendar.MONTH)

        val startDateCalender = notificationDateString.convertStringToCalendar("yyyy-MM-dd HH:mm:ss.SSSS")
        Log.d("todo", "startDateCalender: ${startDateCalender.time}")
        val startDayOfWeek = startDateCalender.get(Calendar.DAY_OF_WEEK)
        val startDayOfMonth = startDateCalender.get(Calendar.DAY_OF_MONTH)
        val startMonth = startDateCalender.get(Calendar.MONTH)

        // Midnight of the start day, so a tour starting later today still qualifies. Only a start
        // on a later day returns the empty list.
        val startOfStartDay = Calendar.getInstance()
        startOfStartDay.time = startDateCalender.time
        startOfStartDay.set(Calendar.HOUR_OF_DAY, 0)
        startOfStartDay.set(Calendar.MINUTE, 0)
        startOfStartDay.set(Calendar.SECOND, 0)

        if(startOfStartDay > currentCalendar) {
            return list
        }

        // Today's date at the start's clock time. The schedule branches move or advance this
        // calendar, so any copy passed on must be taken before it changes.
        val todoCalender = Calendar.getInstance()

        todoCalender.time = currentCalendar.time
        todoCalender.set(Calendar.HOUR_OF_DAY, startDateCalender.get(Calendar.HOUR_OF_DAY))
        todoCalender.set(Calendar.MINUTE, startDateCalender.get(Calendar.MINUTE))
        todoCalender.set(Calendar.SECOND, startDateCalender.get(Calendar.SECOND))

        Log.d("todo", "todoCalender: ${todoCalender.time}")

        // Shared sink for isDayInWeek and getTodoCalenderRange, which only add when isMatch is
        // true. isFromPast lets createToDo drop finished past occurrences and label the others
        // with their due date.
        val onTodo = { isMatch: Boolean, isFromPast: Boolean ,todo: Calendar ->
            if (isMatch) {
                val todoModelView =
                    createToDo(username, tourId, startDateCalender, notificationPeriod, todo, notificationDescription, isFromPast)
                if(todoModelView != null) {
                    list.add(todoModelView)
                }
            }
        }

        // For two weeks
        if (notificationPeriod == 10) {
            // isDayInWeek moves the calendar it receives, so it gets a copy and startDateCalender
            // stays intact for building ids.
            val tempStartCalendar = Calendar.getInstance()
            tempStartCalendar.time = startDateCalender.time
            isDayInWeek(tempStartCalendar, todoCalender, 2, onTodo)
        } else if (notificationPeriod == 11) {
            // For six weeks
            val tempStartCalendar = Calendar.getInstance()
            tempStartCalendar.time = startDateCalender.time
            isDayInWeek(tempStartCalendar, todoCalender,6, onTodo)
        } else {
            when (notificationPeriod) {
                1 -> {
                    val index = if (currentDayOfWeek == Calendar.SUNDAY) 6 else currentDayOfWeek - 2
                    val notificationDay = notificationDaysArray?.getOrNull(index)
                    if (notificationDay == "1") {
                        val todoModelView =
                            createToDo(username, tourId, startDateCalender, notificationPeriod, todoCalender, notificationDescription)
                        if(todoModelView != null) {
                            list.add(todoModelView)
                        }
                    }
                }
                // week
                2 -> {
                    Log.d("todo", "currentDayOfWeek: $currentDayOfWeek, startDayOfWeek: $startDayOfWeek")
                    // Weekly schedule compares Calendar day-of-week values of today and of the
                    // start.
                    getTodoCalenderRange(
                        2,
                        currentDayOfWeek,
                        startDayOfWeek,
                        currentMonth,
                        startMonth,
                        currentCalendar,
                        todoCalender,
                        onTodo
                    )
                }
                // month
                3 -> {
                    // Monthly schedule compares day-of-month values; the months are passed along
                    // but only the yearly case checks them.
                    getTodoCalenderRange(
                        3,
                        currentDayOfMonth,
                        startDayOfMonth,
                        currentMonth,
                        startMonth,
                        currentCalendar,
                        todoCalender,
                        onTodo
                    )
                }
                // year
                4 -> {
                    // Yearly schedule also needs the month to match, which getTodoCalenderRange
                    // checks.
                    getTodoCalenderRange(
                        4,
                        currentDayOfMonth,
                        startDayOfMonth,
                        currentMonth,
                        startMonth,
                        currentCalendar,
                        todoCalender,
                        onTodo
                    )
                }
                //2 stunden
                5 -> {
                    if (endNotificationTime != null) {
                        val endNotificationCalender =
                            endNotificationTime.convertStringToCalendar("yyyy-MM-dd HH:mm:ss.SSSS")
                        if (endNotificationCalender != null) {
                            val index =
                                if (currentDayOfWeek == Calendar.SUNDAY) 6 else currentDayOfWeek - 2
                            val notificationDay = notificationDaysArray?.getOrNull(index)
                            if (notificationDay == "1") {

                                val endNotificationTempCalender = Calendar.getInstance()
                                endNotificationTempCalender.time = currentCalendar.time
                                endNotificationTempCalender.set(
                                    Calendar.HOUR_OF_DAY,
                                    endNotificationCalender.get(Calendar.HOUR_OF_DAY)
                                )
                                endNotificationTempCalender.set(
                                    Calendar.MINUTE,
                                    endNotificationCalender.get(Calendar.MINUTE)
                                )

                                while (todoCalender <= endNotificationTempCalender) {
                                    Log.d(
                                        "todo", "todoCalender: ${todoCalender.time}" +
                                                ",  endNotificationCalender: ${endNotificationCalender.time}"
                                    )

                                    val temptodoCalender = Calendar.getInstance()
                                    temptodoCalender.time = todoCalender.time


                                    val todoModelView = createToDo(
                                        username,
                                        tourId,
                                        startDateCalender,
                                        notificationPeriod,
                                        temptodoCalender,
                                        notificationDescription
                                    )
                                    if(todoModelView != null) {
                                        list.add(todoModelView)
                                    }

                                    todoCalender.add(Calendar.HOUR, 2)

                                }
                            }

                        }
                    }

                }
                // jede Stunde
                6 -> {

                    // Same as period 5 but with a one-hour step, e.g. start 08:00 and end 10:30
                    // give 08:00, 09:00 and 10:00.
                    if (endNotificationTime != null) {
                        val endNotificationCalender =
                            endNotificationTime.convertStringToCalendar("yyyy-MM-dd HH:mm:ss.SSSS")
                        if (endNotificationCalender != null) {
                            val index =
                                if (currentDayOfWeek == Calendar.SUNDAY) 6 else currentDayOfWeek - 2
                            val notificationDay = notificationDaysArray?.getOrNull(index)
                            if (notificationDay == "1") {

                                val endNotificationTimeCalender = Calendar.getInstance()
                                endNotificationTimeCalender.time = currentCalendar.time
                                endNotificationTimeCalender.set(
                                    Calendar.HOUR_OF_DAY,
                                    endNotificationCalender.get(Calendar.HOUR_OF_DAY)
                                )
                                endNotificationTimeCalender.set(
                                    Calendar.MINUTE,
                                    endNotificationCalender.get(Calendar.MINUTE)
                                )

                                while (todoCalender <= endNotificationTimeCalender) {
                                    Log.d(
                                        "todo", "todoCalender: ${todoCalender.time}" +
                                                ",  endNotificationCalender: ${endNotificationCalender.time}"
                                    )

                                    val temptodoCalender = Calendar.getInstance()
                                    temptodoCalender.time = todoCalender.time


                                    val todoModelView = createToDo(
                                        username,
                                        tourId,
                                        startDateCalender,
                                        notificationPeriod,
                                        temptodoCalender,
                                        notificationDescription
                                    )
                                    if(todoModelView != null) {
                                        list.add(todoModelView)
                                    }

                                    todoCalender.add(Calendar.HOUR, 1)

                                }
                            }

                        }
                    }

                }
            }
        }

        Log.d("todo", "*********** end createTodo ***********")
        Log.d("todo", "")
        Log.d("todo", "")
        return list
    }

    fun onItemClicked(item: TodoModelView) {
        Log.d("todo", "onclick id: ${item.id}, assignmentId: ${item.assignmentId}, state ${item.state.state}")
        val startOfTomorrowCalendar = ctx.getStartDayCalendar()
        startOfTomorrowCalendar.add(Calendar.DATE,1)
        if(item.todoCalender >= startOfTomorrowCalendar) {
            AlertDialogUtility(ctx).showMessage(R.string.noticeLabel, R.string.todoInFutureAlert)
        } else if(item.todoCalender < ctx.getStartDayCalendar()) {
        //older todos

            if(item.state == TodoState.TODO) {//old todo
                AlertDialogUtility(ctx).alertConfirmMessage(
                    R.string.noticeLabel,
                    R.string.todoIsOldAlert,
                    alertCallBack = object : AlertDialogUtility.AlertCallBack {
                        override fun confirmAlertOnBottomClick(confirm: Boolean) {
                            if(confirm) {
                                ctx.startActivity<StationViewActivity>("todo" to item)
                            }
                        }
                    })
            } else if (!item.isDeleted) {// todo is signed or send / finished
                AlertDialogUtility(ctx).alertConfirmMessage(
                    R.string.noticeLabel,
                    R.string.todoIsOldAlert,
                    alertCallBack = object : AlertDialogUtility.AlertCallBack {
                        override fun confirmAlertOnBottomClick(confirm: Boolean) {
                            if(confirm) {
                                ctx.startActivity<AssignmentDetailViewActivity>("AssignmentID" to item.assignmentId)
                                (ctx as TodoActivity).finish()
                            }
                        }
                    })
            } else if(item.state != TodoState.FINISHED){ //old todo is not signed or finished , try to recreate it
                AlertDialogUtility(ctx).alertConfirmMessage(
                    R.string.noticeLabel,
                    R.string.todoNewCreateAlert,
                    alertCallBack = object : AlertDialogUtility.AlertCallBack {
                        override fun confirmAlertOnBottomClick(confirm: Boolean) {
                            if(confirm) {
                                ctx.startActivity<StationViewActivity>("todo" to item)
                            }
                        }
                    })
            } else {
                AlertDialogUtility(ctx).showMessage(R.string.noticeLabel, R.string.checklist_is_already_signed)
            }

        } else {// todays todos
            if(item.state == TodoState.TODO) {//new todo
                ctx.startActivity<StationViewActivity>("todo" to item)
            } else if (!item.isDeleted) {// todo is signed or send / finished
                ctx.startActivity<AssignmentDetailViewActivity>("AssignmentID" to item.assignmentId)
                (ctx as TodoActivity).finish()
            } else if(item.state != TodoState.FINISHED){//verworfen , try to recreate it
                AlertDialogUtility(ctx).alertConfirmMessage(
                    R.string.noticeLabel,
                    R.string.todoNewCreateAlert,
                    alertCallBack = object : AlertDialogUtility.AlertCallBack {
                        override fun confirmAlertOnBottomClick(confirm: Boolean) {
                            if(confirm) {
                                ctx.startActivity<StationViewActivity>("todo" to item)
                            }
                        }
                    })
            } else {
                AlertDialogUtility(ctx).showMessage(R.string.noticeLabel, R.string.checklist_is_already_signed)
            }

        }

    }

    /**
     * Builds the id that createToDo uses for its lookup and that getTodoList uses to spot
     * duplicates. Example: user "u1", tour 7, start 1000 ms, period 2 and occurrence 5000 ms give
     * "u1_7_1000_2_5000". The millisecond timestamps tie the id to the exact instants, seconds and
     * milliseconds included.
     */
    private fun generateTodoId(
        username: String,
        tourId: Int,
        notificationTimestamp: Long,
        period: Int,
        todoTimestamp: Long
    ): String {
        return "${username}_${tourId}_${notificationTimestamp}_${period}_${todoTimestamp}"
    }

    /**
     * Builds the view model for one occurrence and merges in any stored FATodo with the same
     * generated id. Returns null only for a past occurrence whose state resolves to FINISHED.
     */
    private fun createToDo(
        username: String,
        tourId: Int,
        startDateCalender: Calendar,
        notificationPeriod: Int,
        todoCalender: Calendar,
        notificationDescription: String,
        isFromPast: Boolean = false
    ): TodoModelView? {
        val todoId = generateTodoId(
            username,
            tourId,
            startDateCalender.timeInMillis, notificationPeriod, todoCalender.timeInMillis
        )

        val todo = FATodo().queryFirst { equalTo("todoId", todoId) }

        val period = TodoPeriod.getTodoPeriodFor(notificationPeriod)

        var todoState = TodoState.TODO

        var isDeleted = true
        val assignment = todo?.todoAssignments?.firstOrNull()
        if(assignment != null) {
            // Assignment state strings are compared ignoring case, and the order matters. A sent
            // ("verschickt") assignment is FINISHED even when signed, and signing takes precedence
            // over the two editing states.
            todoState = when {
                assignment.state.equals("verschickt", true) -> TodoState.FINISHED
                assignment.isSigned == true -> TodoState.SIGNED
                assignment.state.equals("unbearbeitet", true) -> TodoState.NEW
                assignment.state.equals("inbearbeitung", true) -> TodoState.EDIT
                else -> TodoState.TODO
            }

            isDeleted = assignment.isDeleted
        } else if(todo == null) {
            isDeleted = false
        } else {
            todoState = TodoState.getTodoStateFor(todo.state)
        }
        // Finished past occurrences are dropped; any other past occurrence is kept and labelled
        // with its due date below.
        if(isFromPast && todoState == TodoState.FINISHED) {
            return null
        }
        return TodoModelView(
            id = todoId,
            tourId = tourId,
            assignmentId = todo?.todoAssignments?.firstOrNull()?.id ?: "",
            username = username,
            todoPeriod = period,
            description = notificationDescription,
            station = todo?.station ?: if(isFromPast)  {
                "${ctx.string(R.string.duoDateText)}, ${todoCalender.convertCalendarToString("dd.MM.yyyy")}"
            } else {
                ""
            },
            time = if (todo != null && !isDeleted) "${ctx.string(
                R.string.lastUpdateText
            )}, ${todo.editAt.convertDateToString( "dd.MM.yyyy HH:mm")}"
            else "${ctx.string(period.text)}, ${todoCalender.convertCalendarToString("HH:mm")}"
            ,
            todoCalender = todoCalender,
            state = todoState,
            isDeleted = isDeleted
        )
    }

    private fun isDayInWeek(
        startDate: Calendar,
        currentDate: Calendar,
        period: Int,
        onTodo: (Boolean, Boolean, Calendar) -> Unit
    ) {

        // Kotlin == calls Calendar.equals, so the instants must agree to the millisecond.
        if (startDate == currentDate) {
            onTodo(true, false,currentDate)
            return
        }

        // Calculate the offset
        if (startDate > currentDate) {// no todo this week
            startDate.add(Calendar.DAY_OF_YEAR, -(period * 7))
            onTodo(true, true,startDate)
        } else {
            startDate.add(Calendar.DAY_OF_YEAR, period * 7)
            isDayInWeek(startDate, currentDate, period, onTodo)
        }
    }

    private fun getTodoCalenderRange(
        period: Int,
        currentDay: Int,
        startDay: Int,
        currentMonth: Int,
        startMonth: Int,
        currentCalendar: Calendar,
        todoCalender: Calendar,
        onTodo: (Boolean, Boolean, Calendar) -> Unit
    ) {
        if (currentDay == startDay && (period != 4 || (period == 4 && currentMonth == startMonth))) {
            onTodo(true, false, todoCalender)
            return
        }

        Log.d(
            "TodoCalenderRang",
            "period: $period ,currentDayOfWeek: $currentDay, " + " startDayOfWeek: $startDay"
        )
        Log.d(
            "TodoCalenderRang", "currentCalendar: ${currentCalendar.convertCalendarToString()}" +
                    ", todoCalender: ${todoCalender.convertCalendarToString()}"
        )

        when (period) {
            2 -> {
                // The result follows the calendar's first-day-of-week rule. Example: start on
                // Friday and today Wednesday gives this week's Friday, which lies ahead and is
                // moved back to the previous Friday below.
                todoCalender.set(Calendar.DAY_OF_WEEK, startDay)
            }
            3 -> {
                todoCalender.set(Calendar.DAY_OF_MONTH, startDay)
            }
            4 -> {
                todoCalender.set(Calendar.MONTH, startMonth)
                todoCalender.set(Calendar.DAY_OF_MONTH, startDay)
            }
        }

        // Midnight of the chosen occurrence day; it is used for the future check and as the start
        // of the range.
        val todoCalenderDayStart = Calendar.getInstance()
        todoCalenderDayStart.time = todoCalender.time
        todoCalenderDayStart.set(Calendar.HOUR_OF_DAY, 0)
        todoCalenderDayStart.set(Calendar.MINUTE, 0)
        todoCalenderDayStart.set(Calendar.SECOND, 0)
        Log.d("TodoCalenderRang", " with day todoCalender: ${todoCalender.convertCalendarToString()}")

        // The occurrence may not lie after today, so it moves back one week, month or year.
        if (todoCalenderDayStart > currentCalendar) {

            when (period) {
                2 -> {
                    todoCalender.add(Calendar.WEEK_OF_MONTH, -1)
                    todoCalenderDayStart.add(Calendar.WEEK_OF_MONTH, -1)
                }
                3 -> {
                    todoCalender.add(Calendar.MONTH, -1)
                    todoCalenderDayStart.add(Calendar.MONTH, -1)
                }
                4 -> {
                    todoCalender.add(Calendar.YEAR, -1)
                    todoCalenderDayStart.add(Calendar.YEAR, -1)
                }
            }

            Log.d(
                "TodoCalenderRang", " todo week with day todoCalender: " +
                        todoCalender.convertCalendarToString()
            )
        }



        // The range ends one period plus one day after the occurrence, at midnight. Example,
        // weekly: an occurrence on Monday ends at 00:00 on the Tuesday of the following week.
        val todoCalenderDayEnd = Calendar.getInstance()
        todoCalenderDayEnd.time = todoCalender.time

        when (period) {
            2 -> {

                todoCalenderDayEnd.add(Calendar.WEEK_OF_MONTH, 1)
            }
            3 -> {
                todoCalenderDayEnd.add(Calendar.MONTH, 1)
            }
            4 -> {
                todoCalenderDayEnd.add(Calendar.YEAR, 1)
            }
        }
        todoCalenderDayEnd.add(Calendar.DAY_OF_MONTH, 1)
        todoCalenderDayEnd.set(Calendar.HOUR_OF_DAY, 0)
        todoCalenderDayEnd.set(Calendar.MINUTE, 0)
        todoCalenderDayEnd.set(Calendar.SECOND, 0)

        // The start is inclusive and the end exclusive; a currentCalendar outside this range
        // reports nothing.
        if (currentCalendar >= todoCalenderDayStart && currentCalendar < todoCalenderDayEnd) {
            onTodo(true, true, todoCalender)
            return
        }


    }

}
