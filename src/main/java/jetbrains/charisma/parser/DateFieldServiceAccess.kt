/*
 * Function access to the date field service bean, which is fetched on each call.
 */
package jetbrains.charisma.parser

import jetbrains.charisma.parser.date.DateFieldService

fun getDateFieldService(): DateFieldService = dateFieldService
