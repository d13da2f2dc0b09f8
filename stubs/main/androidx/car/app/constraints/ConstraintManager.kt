// Stand-in for the car host's ConstraintManager (androidx.car.app, not served here): the list
// limit is the host's setting.
package androidx.car.app.constraints

class ConstraintManager(private val listLimit: Int) {
    fun getContentLimit(contentLimitType: Int): Int = listLimit

    companion object {
        const val CONTENT_LIMIT_TYPE_LIST = 0
    }
}
