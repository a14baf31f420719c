package cz.jalmevel.cityguide

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.et_kutils.normalize

/**
 * Combines the editor items from [orig] with the optional category [filters] and [searchText]
 * and publishes the filtered list in [result].
 */
class ListEditorItemMediatorLiveData (private val orig: LiveData<List<EditorItem>>, private val filters: LiveData<List<String>>?,
                                      val searchText: LiveData<String>?)
    : MediatorLiveData<List<SectionFull>>() {

    val result = MediatorLiveData<List<EditorItem>>()

    /**
     * Call this only once. A second call re-adds each source with a new Observer, and
     * MediatorLiveData rejects that with an IllegalArgumentException.
     */
    fun getFiltered(): LiveData<List<EditorItem>> {
        // Every source recomputes from the current values of all three sources, so the order in
        // which they emit does not matter.
        result.addSource(orig, Observer { combineAll(origLiveData = orig) })
        filters?.let { result.addSource(it,
            Observer { combineAll(filtersLiveData = filters) }) }
        searchText?.let { result.addSource(it,
            Observer { combineAll(searchText = searchText) }) }
        return result
    }

    private fun combineAll(origLiveData: LiveData<List<EditorItem>> = orig, filtersLiveData: LiveData<List<String>>? = filters,
                           searchText: LiveData<String>? = this.searchText) {
        // until every present source has a value, yield null
        if (origLiveData.value == null || (filtersLiveData != null && filtersLiveData.value == null)  || (searchText != null && searchText.value == null)) result.value = null
        else {
            // The search matches against "title description" joined by one space, so a query can
            // span both fields. For example, title "Park" and description "Old" give "park old"
            // before normalizing, which contains "k o". An empty category list keeps every
            // category.
            origLiveData.value?.let {
                // work on a copy of the original list
                var filteredList: List<EditorItem> = ArrayList<EditorItem>(it)
                // filter by category
                filtersLiveData?.let { if (filtersLiveData.value!!.isNotEmpty()) filteredList = filteredList.filter { filtersLiveData.value!!.contains(it.category) } }
                // filter by search string
                searchText?.let { if (!searchText.value.isNullOrBlank()) filteredList = filteredList.filter { "${normalize(it.title.toLowerCase(FilterPrefs.locale))} ${it.description?.toLowerCase(FilterPrefs.locale)?.let { description -> normalize(description) } ?: ""}".contains(searchText.value?.toLowerCase(FilterPrefs.locale)?.let { text -> normalize(text) } ?: "") } }

                result.value = filteredList
            }
        }
    }
}
