/*
 * Shows a section's editor items as a widget list, with an optional search field and category
 * chips on top, and menu actions to add an item or open a category filter dialog. The arguments
 * set by newInstance give the item type, slug and categories, and showData and the menu both stop
 * early when type or slug is missing. showData requests the items for the slug and
 * OneSignalUtils.id and puts a successful result into a LiveData. That LiveData is combined with
 * the view model's search text and filter options before rendering. Both observers clear the
 * result widgets from the shared model, add new ones and push the model to the adapter, so the
 * search widget, separator and chips stay at the top.
 */
package cz.jalmevel.cityguide.fragment

import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.WindowManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.ListEditorItemMediatorLiveData
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.utils.SellStatus
import cz.jalmevel.cityguide.viewModel.EditorItemSectionViewModel
import cz.jalmevel.cityguide.widget.BusinessCardWidget
import cz.jalmevel.cityguide.widget.ChipsWidget
import cz.jalmevel.cityguide.widget.IChipsDelegate
import cz.jalmevel.cityguide.widget.ListItemWidgetHeader
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.widget.SearchWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

class EditorItemsListFragment:
    SectionWidgetFragment(), IChipsDelegate {
    //region View & Other
    private val itemsViewModel: EditorItemSectionViewModel by viewModels()
    /**
     * Created once by showSearch and left null for SBIRKA items; while it is null, the list gets
     * no search or filter sources.
     */
    private var searchWidget: SearchWidget? = null
    /**
     * Rebuilt on every filterOptions change and null while no category is selected.
     */
    private var chipsWidget: ChipsWidget? = null
    //endregion

    //region ChipsDelegate
    override fun beforeChipsClosed(text: String, w: ChipsWidget) {
        // With no keys left the chips widget is dropped from the model; otherwise only the closed
        // key is removed from the widget's list.
        if (w.list == null || w.list.isNullOrEmpty()) {
            model.remove(chipsWidget)
        }
        else {
            w.list?.remove(text)
        }

        // Posting the list, even unchanged, runs handleChips again to rebuild the chips and
        // re-filters the items through the mediator.
        itemsViewModel.filterOptions.postValue(w.list)
    }

    //endregion


    companion object {
        const val BUNDLE_EDITOR_ITEM_TYPE = "BUNDLE_EDITOR_ITEM_TYPE"
        const val BUNDLE_EDITOR_SECTION_SLUG = "BUNDLE_EDITOR_SECTION_SLUG"
        const val BUNDLE_SECTION_CATEGORIES = "BUNDLE_SECTION_CATEGORIES"

        /**
         * Null arguments are stored as they are; the menu and showData then stop early when type
         * or slug is missing.
         */
        fun newInstance(
            itemType: ItemType?,
            slug: String?,
            sectionCategories: HashMap<String, String>?
        ): EditorItemsListFragment {
            val fragment = EditorItemsListFragment()
            val args = Bundle()
            args.putSerializable(BUNDLE_EDITOR_ITEM_TYPE, itemType)
            args.putString(BUNDLE_EDITOR_SECTION_SLUG, slug)
            args.putSerializable(BUNDLE_SECTION_CATEGORIES, sectionCategories)
            fragment.arguments = args
            return fragment
        }

        /**
         * The list of an "onlineEditorContent" section: its url's query gives the slug and the item
         * type, e.g. "cityguide://onlineEditorContent?slug=bazar&type=BAZAR".
         */
        fun newInstance(section: SectionBrief?): EditorItemsListFragment {
            val uri = section?.url?.let { Uri.parse(it) }
            // The type must match an enum name exactly; an absent or unknown type gives null, and
            // the fragment then shows neither menu items nor data.
            return newInstance(
                ItemType.values().firstOrNull { it.name == uri?.getQueryParameter("type") },
                uri?.getQueryParameter("slug"),
                section?.categories
            ).apply { arguments?.putSerializable(BUNDLE_KEY_SECTION, section) }
        }
    }

    /**
     * Ordered widgets shared by both observers and the chips handler: the search widget at 0, its
     * separator at 1, chips at 2 when present, then the result widgets.
     */
    val model: MyDynamicWidgetListModel = MyDynamicWidgetListModel()

    //region Lifecycle



    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Without a type or slug only the menu items from the superclass remain.
        val type = arguments?.getSerializable(BUNDLE_EDITOR_ITEM_TYPE) as? ItemType ?: return
        val slug = arguments?.getString(BUNDLE_EDITOR_SECTION_SLUG, null) ?: return
        val categories = arguments?.getSerializable(BUNDLE_SECTION_CATEGORIES) as? HashMap<String, String>

        createMenuItem(
            title = "Přidat",
            iconDrawable = etDrawable(
                R.drawable.ic_add,
                etColor(R.color.toolbarMenuItemTint)
            ) ?: Icon().getDrawable()
        ) {
            // Opens the editor form for a new item of this type and section.
            navigator?.navigateToEditorItemFragment(type, slug, categories)
        }


        // The filter action only appears when the section has categories.
        if (!categories.isNullOrEmpty()) {
            createMenuItem(
                title = "Kategorie",
                iconDrawable = etDrawable(
                    R.drawable.icon_filter_2,
                    etColor(R.color.toolbarMenuItemTint)
                ) ?: Icon().getDrawable()
            ) {
                showFilterDialog()
            }
        }
    }

    //endregion

    override fun showData() {
        // A model that is already filled means the list was built before, so it is neither rebuilt
        // nor requested again.
        if (model.size() > 0) {
            return
        }

        val type = arguments?.getSerializable(BUNDLE_EDITOR_ITEM_TYPE) as? ItemType ?: return
        val slug = arguments?.getString(BUNDLE_EDITOR_SECTION_SLUG, null) ?: return
        val categories = arguments?.getSerializable(BUNDLE_SECTION_CATEGORIES) as? HashMap<String, String>

        val guid = OneSignalUtils.id
        // SBIRKA sections get neither search nor category chips.
        if (type != ItemType.SBIRKA) {
            showSearch()
            prepareFilter(categories)
        }
        // Search and separator come first so the chips can be inserted at index 2.
        searchWidget?.let {
            model.add(it)
            model.add(
                W.separatorWidget().also {
                    it.marginLeftPx = 0
                    it.marginRightPx = 0
                }
            )
        }
        // Hidden only by the network observer, after a response arrives.
        w.showLoading()

        // The loaded items reach the list through the search text and the category filter.
        val loadedItems = MutableLiveData<List<EditorItem>>()
        // takeIf passes null in place of the filter and search LiveData when there is no search
        // widget.
        ListEditorItemMediatorLiveData(loadedItems, itemsViewModel.filterOptions.takeIf { searchWidget != null },
            itemsViewModel.searchText.takeIf { searchWidget != null }).getFiltered().observe(viewLifecycleOwner, Observer { items ->
            items ?: return@Observer
            // Drops the previous rendering while the search, separator and chips stay in place.
            model.removeAll(::isResultWidget)
            // An empty filtered list shows "Žádné položky" below an 8 dp space.
            if (items.isNullOrEmpty()) {
                model.add(SpaceWidget().also { it.heightPx = 8.getDp() })
                model.add(W.baseTextWidget("Žádné položky"))
            } else {
                items.forEach { item ->
                    model.add(SpaceWidget().also { it.heightPx = 8.getDp() })
                    model.add(
                        W.listItemWidget(
                            item.title,
                            if (item.sellStatus == SellStatus.AVAILABLE) "Dostupné" else "Prodáno",
                            null
                        ).also {
                            it.setOnClickListener {
                                navigator?.navigateToEditorItemFragment(item, categories)
                            }
                        }
                    )
                }
            }
            w.adapter?.updateData(model)
        })

        // Each response replaces whatever result widgets the model held.
        CityguideClient.editorInstance.getItems(slug, guid).observe(viewLifecycleOwner, Observer{ response ->
            // Clear widgets shown by a previous result
            model.removeAll(::isResultWidget)

            when (response) {
                is ApiErrorResponse -> {
                    model.add(SpaceWidget().also { it.heightPx = 8.getDp() })
                    model.add(W.baseTextWidget(response.errorMessage))
                }
                is ApiSuccessResponse -> {
                    val res = response.body

                    // A body carrying an errorCode is shown as three text lines, with "?" or an
                    // empty text when a field is null.
                    if (res.errorCode != null) {
                        model.add(SpaceWidget().also { it.heightPx = 8.getDp() })
                        model.add(W.baseTextWidget("errorCode: ${res.errorCode?: "?"}"))
                        model.add(W.baseTextWidget("message: ${res.message?: ""}"))
                        model.add(W.baseTextWidget("description: ${res.description?: ""}"))
                    } else {
                        // Null entries are skipped, and a missing items list becomes an empty
                        // list, so the mediator still receives a value.
                        val items = res.items?.map {
                            if (it != null) {
                                EditorItem.fromEditorItemWithAttributesRes(it)
                            }
                            else null
                        }?.filterNotNull()

                        loadedItems.value = items ?: listOf()
                    }
                }
            }
            // On success this pushes the model without items; the mediator observer adds them and
            // updates the adapter itself.
            w.adapter?.updateData(model)
            w.hideLoading()
        })
    }

    //region Private
    /** The widgets that a result (items or an error) adds below the search and the chips. */
    private fun isResultWidget(it: MyDynamicWidget) =
        it is ListItemWidgetHeader || it is SpaceWidget || it is ListItemWidgetV2 || it is BusinessCardWidget || it is TextWidget

    /**
     * Builds the search widget only on the first call; later calls keep the existing widget and
     * text.
     */
    private fun showSearch() {
        if (searchWidget == null) {
            searchWidget = W.searchWidget(
                onTextChange = { searchText ->
                    itemsViewModel.searchText.value = searchText
                }, color = getSectionColor()
            )
            // Gives searchText an initial empty value so the mediator has text to filter with.
            itemsViewModel.searchText.postValue("")
        }
    }

    private fun handleChips(categories: HashMap<String, String>?) {
        // Bound to the fragment's own lifecycle rather than the view's, and rebuilds the chips
        // from the selected keys on each change.
        itemsViewModel.filterOptions.observe(this, Observer { keys ->
            model.remove(chipsWidget)
            // A null or empty key list leaves chipsWidget null, so after the removal above no
            // chips are shown.
            chipsWidget = keys?.takeIf { it.isNotEmpty() }?.let { ChipsWidget(it.toMutableList(), categories, this) }
            // under the search widget and its separator
            chipsWidget?.let { model.add(2, it) }
            w.adapter?.updateData(model)
        })
    }

    //region Handle filter menu item
    private fun prepareFilter(categories: HashMap<String, String>?) {
        // An existing selection is kept; only a missing value becomes an empty list.
        if (itemsViewModel.filterOptions.value == null) itemsViewModel.filterOptions.value = listOf()
        handleChips(categories)
    }

    private fun showFilterDialog() {
        val ft = childFragmentManager.beginTransaction()
        // An existing dialog with this tag blocks opening a second one.
        val prev =
            childFragmentManager.findFragmentByTag("dialog_registration_or_generator_chooser")
        if (prev != null) {
            return
        }

        val filterDialog =
            FilterDialogFragmentFinal.newInstance(getSectionColor(), section.guid)
        // Shown first, so that the dialog and its window exist when they are sized below.
        filterDialog.show(ft, "dialog_registration_or_generator_chooser")
        // Running the transaction now makes dialog and window available for the sizing below.
        childFragmentManager.executePendingTransactions()

        val params = WindowManager.LayoutParams()
        filterDialog.dialog?.window?.let {
            params.copyFrom(it.attributes)

            // 60 % of the screen width, e.g. 1080 px wide gives 648 px, with height fitted to
            // content.
            params.width = (resources.displayMetrics.widthPixels * 0.6).toInt()
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        // When there is no window, the safe call skips the assignment and the dialog keeps its
        // default size.
        filterDialog.dialog?.window?.attributes = params
    }
    //endregion
}
