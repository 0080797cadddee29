/*
 * Pulls search material out of a parsed query. getTextSearch gathers the words for full-text
 * search, and getLooksLikeSearch gathers the entities named in value filters. Both walk the
 * request's term items and look only at the first child of each. They append into a list they
 * create and return an empty list when the request is null.
 */
package jetbrains.youtrack.search.parser

import jetbrains.charisma.keyword.BaseDocumentIdFieldValue
import jetbrains.charisma.keyword.ProjectDocumentFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.search.SearchParser.CategorizedFilterContext
import jetbrains.youtrack.search.SearchParser.EntityIdContext
import jetbrains.youtrack.search.SearchParser.QuotedTextContext
import jetbrains.youtrack.search.SearchParser.SearchRequestContext
import jetbrains.youtrack.search.SearchParser.TermItemContext
import jetbrains.youtrack.search.SearchParser.TextAttributeFilterContext
import jetbrains.youtrack.search.SearchParser.TextContext
import jetbrains.youtrack.search.SearchParser.ValueAttributeFilterContext
import jetbrains.youtrack.search.antlr.getNormalizedText
import jetbrains.youtrack.search.keyword.TextSearchValue

class TextSearchAnalyzer {

    companion object {
        fun getTextSearch(node: SearchRequestContext?, field: IField?): Collection<String> {
            val queryWords = ArrayList<String>()
            node?.let {
                it.termItems.forEach {
                    addQueryWords(it, field, queryWords)
                }
            }
            return queryWords
        }

        fun getLooksLikeSearch(node: SearchRequestContext?, field: IField?): Iterable<Entity> {
            val entities = ArrayList<Entity>()
            node?.let {
                it.termItems.forEach {
                    addLooksLike(it, field, entities)
                }
            }
            return entities
        }

        /**
         * Dispatches on the type of the first child. Quoted text is added in normalized form and
         * plain text as written. An entity id adds the readable id of its document when there is
         * one. A categorized filter adds the fieldValue of each TextSearchValue found in its text
         * and value attribute filters. Any other node type adds nothing.
         */
        private fun addQueryWords(node: TermItemContext, field: IField?, queryWords: MutableList<String>) {
            val calculatedNode = node.children?.firstOrNull()
            if (calculatedNode is QuotedTextContext) {
                val normalizedText = calculatedNode.getNormalizedText()
                queryWords.add(normalizedText)
            } else if (calculatedNode is TextContext) {
                calculatedNode.text?.let {
                    queryWords.add(it)
                }
            } else if (calculatedNode is EntityIdContext) {
                (calculatedNode.entityValue as BaseDocumentIdFieldValue<*>).document?.idReadable?.let {
                    queryWords.add(it)
                }
            } else if (calculatedNode is CategorizedFilterContext) {
                calculatedNode.attributeFilter().forEach {
                    val values = when (it) {
                            is TextAttributeFilterContext -> it.quotedText().values
                            is ValueAttributeFilterContext -> it.value().values
                            else -> null
                        }
                    // With no field, the values of all fields are merged into one list; otherwise
                    // only the list stored for that field is used, and a missing entry adds
                    // nothing.
                    val value = if (field == null) values?.values?.flatten() else values?.get(field)
                    value?.filterIsInstance<TextSearchValue>()?.forEach {
                        queryWords.add(it.fieldValue)
                    }
                }
            }
        }

        /**
         * Adds the entity of each ProjectDocumentFieldValue found for the field in the term's
         * value attribute filters. Text filters, other value types, and values with no document or
         * entity are skipped.
         */
        private fun addLooksLike(node: TermItemContext, field: IField?, entities: MutableList<Entity>) {
            node.children?.firstOrNull().let {
                if (it is CategorizedFilterContext) {
                    it.attributeFilter().forEach {
                        if (it is ValueAttributeFilterContext) {
                            it.value().values?.get(field)?.forEach {
                                (it as? ProjectDocumentFieldValue<*>)?.document?.entity?.let {
                                    entities.add(it)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
