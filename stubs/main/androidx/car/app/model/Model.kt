// Stand-in for the template model of the Android for Cars App Library (androidx.car.app.model):
// the builders the car app calls, and the fields a host reads to show a template and click it.
package androidx.car.app.model

fun interface OnClickListener { fun onClick() }

interface Template

class Action private constructor(val title: String?, val onClickListener: OnClickListener?) {
    class Builder {
        private var title: String? = null
        private var listener: OnClickListener? = null
        fun setTitle(title: CharSequence) = apply { this.title = title.toString() }
        fun setOnClickListener(listener: OnClickListener) = apply { this.listener = listener }
        fun build() = Action(title, listener)
    }

    companion object {
        /**
         * Here BACK and APP_ICON carry their names as titles; in the car library these standard
         * actions have no title, so getTitle() gives null.
         */
        @JvmField val BACK = Action("BACK", null)
        @JvmField val APP_ICON = Action("APP_ICON", null)
    }
}

class Row private constructor(val title: String, val texts: List<String>, val onClickListener: OnClickListener?) {
    class Builder {
        private var title = ""
        private val texts = mutableListOf<String>()
        private var listener: OnClickListener? = null
        fun setTitle(title: CharSequence) = apply { this.title = title.toString() }
        fun addText(text: CharSequence) = apply { texts.add(text.toString()) }
        fun setOnClickListener(listener: OnClickListener) = apply { this.listener = listener }
        /**
         * Without setTitle this builds a row titled ""; the car library's Row.Builder.build()
         * throws when no title is set.
         */
        fun build() = Row(title, texts, listener)
    }
}

class ItemList private constructor(val items: List<Row>, val noItemsMessage: String?) {
    class Builder {
        private val items = mutableListOf<Row>()
        private var message: String? = null
        fun addItem(item: Row) = apply { items.add(item) }
        fun setNoItemsMessage(message: CharSequence) = apply { this.message = message.toString() }
        fun build() = ItemList(items, message)
    }
}

class ListTemplate private constructor(val title: String?, val headerAction: Action?, val singleList: ItemList?) : Template {
    class Builder {
        private var title: String? = null
        private var header: Action? = null
        private var list: ItemList? = null
        fun setTitle(title: CharSequence) = apply { this.title = title.toString() }
        fun setHeaderAction(action: Action) = apply { header = action }
        fun setSingleList(list: ItemList) = apply { this.list = list }
        fun build() = ListTemplate(title, header, list)
    }
}

class MessageTemplate private constructor(
    val message: String, val title: String?, val headerAction: Action?, val actions: List<Action>,
) : Template {
    class Builder(private val message: CharSequence) {
        private var title: String? = null
        private var header: Action? = null
        private val actions = mutableListOf<Action>()
        fun setTitle(title: CharSequence) = apply { this.title = title.toString() }
        fun setHeaderAction(action: Action) = apply { header = action }
        fun addAction(action: Action) = apply { actions.add(action) }
        fun build() = MessageTemplate(message.toString(), title, header, actions)
    }
}
