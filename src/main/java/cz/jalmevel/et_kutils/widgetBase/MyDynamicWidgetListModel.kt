/*
 * Shows a list of widgets in a RecyclerView. The model keeps the widgets in order. The adapter
 * uses each widget's layout id as its view type, inflates that layout, and applies spacing and
 * click before the widget binds. DynamicWidgetList builds the refresh layout around the
 * RecyclerView when a fragment creates its view.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/** The widgets a list shows, in order. */
class MyDynamicWidgetListModel : Iterable<MyDynamicWidget> {
    private val widgets = ArrayList<MyDynamicWidget>()

    /**
     * Both the property and size() read the same list.
     */
    val size get() = widgets.size
    fun size() = widgets.size
    operator fun get(index: Int) = widgets[index]
    /**
     * Matches by equals.
     */
    fun indexOf(widget: MyDynamicWidget) = widgets.indexOf(widget)
    fun add(widget: MyDynamicWidget) = widgets.add(widget)
    fun add(index: Int, widget: MyDynamicWidget) = widgets.add(index, widget)
    fun remove(widget: MyDynamicWidget?) = widgets.remove(widget)
    fun removeAll(predicate: (MyDynamicWidget) -> Boolean) = widgets.removeAll(predicate)
    override fun iterator() = widgets.iterator()
}

class MyDynamicWidgetAdapter(var model: MyDynamicWidgetListModel = MyDynamicWidgetListModel()) :
    RecyclerView.Adapter<MyDynamicWidget.DynamicViewHolder>() {

    override fun getItemCount() = model.size
    /**
     * The layout id doubles as the view type, so a view is reused only for widgets with the same
     * layout, e.g. all widget_list_item rows.
     */
    override fun getItemViewType(position: Int) = model[position].viewLayoutId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MyDynamicWidget.DynamicViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: MyDynamicWidget.DynamicViewHolder, position: Int) {
        val widget = model[position]
        with(holder.itemView) {
            // Spacing is set on every bind, so a reused view takes the new widget's values.
            setPadding(widget.paddingLeftPx, widget.paddingTopPx, widget.paddingRightPx, widget.paddingBottomPx)
            (layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(widget.marginLeftPx, widget.marginTopPx, widget.marginRightPx, widget.marginBottomPx)
            // heightPx is applied only when set; otherwise the row keeps the height its layout
            // params already have.
            widget.heightPx?.let { layoutParams.height = it }
            // setOnClickListener makes the view clickable even with null, so isClickable is set
            // again afterwards for rows with no listener.
            setOnClickListener(widget.onClickListener)
            isClickable = widget.onClickListener != null
        }
        // bind runs last, so a widget can override the spacing, listener or height set above, as
        // ImagePickWidget2 does with its listener.
        widget.bind(holder)
    }

    fun updateData(model: MyDynamicWidgetListModel) {
        this.model = model
        // Rebinds every row.
        notifyDataSetChanged()
    }

    /**
     * The widget must be in the current model, found by equals.
     */
    fun updateWidget(widget: MyDynamicWidget) = notifyItemChanged(model.indexOf(widget))
}

/** A fragment's widget list: a RecyclerView in a SwipeRefreshLayout, made when the view is. */
class DynamicWidgetList {
    /**
     * One adapter for the life of the list, attached again whenever the view is rebuilt.
     */
    val adapter: MyDynamicWidgetAdapter? = MyDynamicWidgetAdapter()
    var swipeLayout: SwipeRefreshLayout? = null
    var recyclerView: RecyclerView? = null
    private var onRefresh: (() -> Unit)? = null

    fun createView(context: Context): View = SwipeRefreshLayout(context).also { layout ->
        swipeLayout = layout
        // Refresh stays off until swipeToRefresh is called, which may happen before or after
        // createView.
        layout.isEnabled = onRefresh != null
        layout.setOnRefreshListener { onRefresh?.invoke() }
        recyclerView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@DynamicWidgetList.adapter
        }
        layout.addView(recyclerView)
    }

    fun swipeToRefresh(refresh: () -> Unit) {
        onRefresh = refresh
        // Does nothing to the layout before createView; createView then reads onRefresh.
        swipeLayout?.isEnabled = true
    }

    fun showLoading() {
        swipeLayout?.isRefreshing = true
    }

    fun hideLoading() {
        swipeLayout?.isRefreshing = false
    }
}
