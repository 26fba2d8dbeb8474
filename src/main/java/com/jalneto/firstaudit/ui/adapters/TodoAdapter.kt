package com.jalneto.firstaudit.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.TodoModelView
import com.jalneto.firstaudit.dpModel.getConfigurationModules
import com.jalneto.firstaudit.extensions.color
import org.jetbrains.anko.textColor

class TodoAdapter(private val onItemClickListener: TodoOnItemClickListener) :
    RecyclerView.Adapter<TodoAdapter.TodoViewHolder>() {
    private var todoList : ArrayList<TodoModelView> = arrayListOf()
    inner class TodoViewHolder(itemView: View, private val todoOnItemClickListener: TodoOnItemClickListener) : RecyclerView.ViewHolder(itemView) {


        // Returns the row view it filled, since with(itemView) ends in this.
        fun bind(todoModelView: TodoModelView): View = with(itemView) {
            itemView.findViewById<TextView>(R.id.todoDescriptionTextView).apply {
                textColor = getConfigurationModules().colors.c2
                text = todoModelView.description
            }
            // Uses a safe call because findViewById returns null when the inflated layout has no
            // such view, and in that case the station text is simply not set.
            itemView.findViewById<TextView>(R.id.todoStationTextView)?.apply {
                this.text = todoModelView.station
            }
            itemView.findViewById<ImageView>(R.id.todoStateImageView).apply {
                this.setBackgroundColor(getConfigurationModules().colors.c2)
                this.setImageResource(todoModelView.state.imageResource)
            }
            itemView.findViewById<ImageView>(R.id.todoDeleteImageView).apply {
                if (todoModelView.isDeleted){
                    this.visibility = View.VISIBLE
                    this.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        this.context.color(R.color.Red), BlendModeCompat.SRC_ATOP
                    )
                }else {
                    // INVISIBLE rather than GONE keeps the icon's space, so the row layout does
                    // not shift between deleted and live items.
                    this.visibility = View.INVISIBLE
                }
                // The label copies the icon's final visibility, so both show or hide together.
                itemView.findViewById<View>(R.id.todoDeleteLabel).visibility = this.visibility
            }
            itemView.findViewById<TextView>(R.id.todoTimeTextView).apply {
                this.text = todoModelView.time
                this.setTextColor(this@TodoViewHolder.itemView.context.getColor(todoModelView.todoPeriod.color))
            }
            itemView.setOnClickListener {
                todoOnItemClickListener.itemClicked(todoModelView)
            }
            this
        }
    }

    interface TodoOnItemClickListener{
        fun itemClicked(item : TodoModelView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TodoViewHolder {
        return TodoViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.todo_row,parent,false),
            onItemClickListener
        )
    }

    override fun onBindViewHolder(holder: TodoViewHolder, position: Int) {
        // getOrNull skips positions outside the list instead of throwing.
        todoList.getOrNull(position)?.apply {
            holder.bind(this)
        }
    }

    override fun getItemCount(): Int {
        return todoList.size
    }

    /**
     * Copies the given items into the adapter's own list, and because it clears first, passing an
     * empty list blanks the view.
     */
    fun setList(list : List<TodoModelView>){
        todoList.clear()
        todoList.addAll(list)
        notifyDataSetChanged()
    }
}
