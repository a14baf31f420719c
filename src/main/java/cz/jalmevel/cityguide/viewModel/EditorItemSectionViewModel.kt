/*
 * Keeps the state for an editor item section: each value posted to sectionSlug starts a fetch of
 * that section's items, which observers get through itemsFromEditor. Filter options and search
 * text are held here for the view.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.EditorItemResponse
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.et_kutils.network.api.ApiResponse

class EditorItemSectionViewModel : ViewModel() {

    val sectionSlug by lazy { MutableLiveData<String>() }

    /**
     * switchMap observes only the request for the latest slug, so responses to older slugs never
     * reach observers.
     */
    val itemsFromEditor: LiveData<ApiResponse<EditorItemResponse>> by lazy { Transformations.switchMap(sectionSlug) { slug ->
        CityguideClient.editorInstance.getItems(slug, OneSignalUtils.id)
    } }

    val filterOptions by lazy {
        MutableLiveData<List<String>>()
    }

    val searchText = MutableLiveData<String>()
}
