/*
 * Maps the business and technical data types to their stored ints.
 */
package app.model

enum class DataType(private val value: Int) {
    BIZ(1), TECH(2);

    fun value() = value
}
