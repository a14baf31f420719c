/*
 * Builds the add-or-edit form as a widget list. It holds text fields filled from saved state or
 * the item, the item's remaining photos, photos picked on the device, an add-photo tile and a send
 * button. Photo edits live in two lists: removedImageUrls for the item's own photos and
 * imagePickerPaths for local files. showData rebuilds the whole list from them. On send, the field
 * values become a save request with the new photos base64-encoded, which is posted to the editor
 * API; a success without an errorCode pops back to the previous screen.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import androidx.core.os.bundleOf
import com.kbeanie.multipicker.api.ImagePicker
import cz.jalmevel.cityguide.fragment.cards.CardButtonWidget
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.EditorItemSaveRequest
import cz.jalmevel.cityguide.preparator.EditorItemWithAttributesRes
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.utils.SellStatus
import cz.jalmevel.cityguide.widget.ImagePickWidget2
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import java.io.File
import java.util.Calendar

/** The form that adds an item to an editor section, or edits [item], and sends it to the editor server. */
class EditorItemFragment : BaseDynamicWidgetFragmentV2() {
    /** Photos picked on this device, shown after the item's own photos. */
    val imagePickerPaths = ArrayList<String>()
    /** Where the next picked photo goes in imagePickerPaths. */
    var pickedKey: Int? = null
    /**
     * Holds urls of the item's own photos that the user removed. showData hides them, and send
     * passes them in the request.
     */
    val removedImageUrls = ArrayList<String>()
    /**
     * Kept from onCreate so the lazily built fields can restore typed values after recreation.
     */
    var savedInstanceState: Bundle? = null
    val item get() = arguments?.getSerializable(ITEM) as? EditorItem
    /**
     * The slug is read from the arguments on every access. A null slug becomes an empty string,
     * and missing arguments throw.
     */
    private val slug get() = requireArguments().getString(SLUG) ?: ""
    private val picker by lazy { ImagePicker(this).apply { setImagePickerCallback(ImagesChosenCallback(this@EditorItemFragment)) } }

    /**
     * The fields are built once per instance, on first access, and reused by every showData
     * rebuild. Because of that, savedInstanceState must already be set before the first access.
     */
    private val fields by lazy {
        // Only the category keys are used, joined into the category label, and the map may be
        // absent.
        val categories = arguments?.getSerializable(CATEGORIES) as? HashMap<*, *>
        listOf(
            EditTextWidget(TITLE, "Název"),
            EditTextWidget(DESCRIPTION, "Popis"),
            EditTextWidget(CATEGORY, "Kategorie: ${categories?.keys?.joinToString() ?: ""}"),
            EditTextWidget("email", "E-mail", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, EmailValidator),
            EditTextWidget("phone", "Telefon", InputType.TYPE_CLASS_PHONE, PhoneValidator),
            EditTextWidget("cost", "Cena", InputType.TYPE_CLASS_NUMBER, delegate = CostTextDelegate()),
            EditTextWidget("bankCode", "Kód banky", InputType.TYPE_CLASS_NUMBER, delegate = BankCodeTextDelegate()),
            EditTextWidget("date", "Datum").also { field ->
                field.setOnClickListener(WhenClickListener(this, "Datum", "date", Calendar.getInstance())::onClick)
            }
        ).onEach { field ->
            val key = field.idString!!
            // Saved text wins over the item's values, so edits survive recreation. Any key other
            // than title, description and category is looked up in the item's attributes under the
            // same name.
            field.setTextValue(savedInstanceState?.getString(key) ?: when (key) {
                TITLE -> item?.title
                DESCRIPTION -> item?.description
                CATEGORY -> item?.category
                else -> item?.attributes?.get(key)
            })
        }
    }

    override var sectionTitle = "Položka"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is stored before any view exists, so the first access to fields already sees it.
        this.savedInstanceState = savedInstanceState
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Each value is saved under its field's id, the same key the fields initializer reads
        // back. The call also forces fields to be built if they were not built yet.
        fields.forEach { outState.putString(it.idString, it.value) }
    }

    override fun showData() {
        val model = MyDynamicWidgetListModel()
        fields.forEach { model.add(it) }
        // The item's own photos come first as (url, "") pairs, then local files as ("", path); the
        // empty half tells the widget which source it holds. For example, photos [a, b] with b
        // removed and one picked file p give [(a, ""), ("", p)].
        val photos = (item?.photos ?: listOf()).filter { it !in removedImageUrls }.map { it to "" } + imagePickerPaths.map { "" to it }
        photos.forEachIndexed { index, (url, path) ->
            model.add(ImagePickWidget2(url.ifEmpty { null }, path.ifEmpty { null }).also {
                // index is the position in this combined list, not in either source list.
                it.delegate = PickerPhotoChangedDelegate(it, this, path, url, index)
            })
        }
        model.add(ImagePickWidget2().apply {
            setOnClickListener {
                // A newly picked photo is appended, so its slot is the current count.
                pickedKey = imagePickerPaths.size
                picker.pickImage()
            }
        })
        model.add(CardButtonWidget().apply {
            title = "Odeslat"
            // send is passed as a function reference, so it reads the fields as they stand at
            // click time.
            setOnClickListener(SendClickListener(::send)::onClick)
        })
        w.adapter?.updateData(model)
    }

    @Deprecated("The picker answers through the activity result.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful device pick reaches the picker. Other requests and cancelled picks
        // stop after the base class has seen them.
        if (requestCode == ImagePicker.PICK_IMAGE_DEVICE && resultCode == Activity.RESULT_OK) picker.submit(data)
    }

    private fun send() {
        // Any field with an error stops the send, and the list is redrawn instead.
        if (fields.any { it.error != null }) return showData()
        val values = fields.associate { it.idString!! to it.value }
        // The attributes are every field except title, description and category, plus the sell
        // status entry, taken from the item or set to AVAILABLE for a new one. For example, fields
        // title, description, category, email, phone, cost, bankCode and date give attributes
        // email, phone, cost, bankCode, date and the sell status.
        val attributes = values - listOf(TITLE, DESCRIPTION, CATEGORY) + (EditorItem.SELL_STATUS to (item?.sellStatus ?: SellStatus.AVAILABLE).name)
        // The item's existing photo urls go as they are, new local files go as base64 without line
        // breaks, and the removed urls travel beside them.
        val request = EditorItemSaveRequest(
            EditorItemWithAttributesRes(item?.id, slug, values[TITLE], values[DESCRIPTION], values[CATEGORY], item?.photos, attributes),
            imagePickerPaths.map { Base64.encodeToString(File(it).readBytes(), Base64.NO_WRAP) },
            removedImageUrls
        )
        // The response is observed with the view lifecycle, so it is dropped if the view no longer
        // exists.
        CityguideClient.editorInstance.saveItem(slug, OneSignalUtils.id, request).observe(viewLifecycleOwner) { response ->
            when (response) {
                is ApiErrorResponse -> context?.showOkDialog("Chyba", response.errorMessage)
                is ApiSuccessResponse -> if (response.body.errorCode != null) {
                    // A server error without a message shows the error code instead.
                    context?.showOkDialog("Chyba", response.body.message ?: "${response.body.errorCode}")
                } else {
                    // On success, the form returns to the screen that opened it.
                    parentFragmentManager.popBackStack()
                }
            }
        }
    }

    companion object {
        private const val ITEM = "ITEM"
        private const val SLUG = "SLUG"
        private const val CATEGORIES = "CATEGORIES"
        /**
         * These three field ids go into the request as top-level values instead of attributes.
         */
        private const val TITLE = "title"
        private const val DESCRIPTION = "description"
        private const val CATEGORY = "category"

        /**
         * slug may be null, in which case the slug getter yields an empty string. A null item
         * means a new item is being added.
         */
        fun newInstance(slug: String?, categories: HashMap<String, String>?, item: EditorItem?) = EditorItemFragment().apply {
            arguments = bundleOf(SLUG to slug, CATEGORIES to categories, ITEM to item)
        }
    }
}
