/*
 * Holds one habit's title, color and seven day-completion flags for widget rows.
 */
package br.com.dorsaren.habitup

data class HabitItem(
    val id: String,
    val title: String,
    val color: String,
    val weekCompletion: List<Boolean>
)
