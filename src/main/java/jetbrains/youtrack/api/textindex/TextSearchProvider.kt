package jetbrains.youtrack.api.textindex

import kotlin.reflect.full.memberProperties
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence

/** Full-text search: every word of the query occurs (ignoring case) in some text property of the entity. */
class TextSearchProvider {
    fun <T : XdEntity> search(source: XdQuery<T>, entityType: XdEntityType<T>, query: String): XdQuery<T> {
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return source.asSequence().filter { entity ->
            val text = entity::class.memberProperties.filter { it.returnType.classifier == String::class }
                .joinToString(" ") { (it.getter.call(entity) as String?).orEmpty() }.lowercase()
            words.all { it in text }
        }.map { it.entity }.toList().asQuery(entityType)
    }
}

val textSearchProvider = TextSearchProvider()
