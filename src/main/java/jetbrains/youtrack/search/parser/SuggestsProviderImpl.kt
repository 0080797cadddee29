/*
 * Offers completion suggestions for a field by walking the field's prefix trees along the typed
 * prefix and streaming the matching values as Suggestion objects. getSuggestedValues builds a
 * search context for the logged-in user scoped to the given projects, then collects descendant
 * values through getValues for each of the field's tree keys except the open-range key. Each
 * Suggestable value becomes a suggestion at most once, and options that differ only in case
 * collapse into the first one yielded.
 */
package jetbrains.youtrack.search.parser

import java.util.Locale

import jetbrains.charisma.customfields.parser.OpenRangeTreeKey
import jetbrains.charisma.customfields.parser.getOpenRangeTreeKey
import jetbrains.charisma.keyword.SuggestsProvider
import jetbrains.charisma.keyword.getCharIterableFactory
import jetbrains.charisma.keyword.getPrefixTrees
import jetbrains.charisma.persistent.project.ProjectFieldValue
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestable
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.context.getContextFactory
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.getLoggedInUser
import jetbrains.youtrack.parser.api.CharIterable
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.IPrefixTreesData
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.search.predicate.AndPredicate
import jetbrains.youtrack.search.predicate.CanReadProjectDocumentPredicate
import jetbrains.youtrack.search.predicate.MatchContextPredicate
import jetbrains.youtrack.search.predicate.MatchProjectsAndCategoryPredicate

import kotlinx.dnq.XdEntityType

import org.springframework.stereotype.Component

@Component("suggestsProvider")
class SuggestsProviderImpl : SuggestsProvider {

    /**
     * Tree keys skipped for every field, so the open-range tree is never walked when suggesting
     * values.
     */
    val exceptTrees: Set<OpenRangeTreeKey> = setOf(getOpenRangeTreeKey())

    @Suppress("UNCHECKED_CAST")
    override fun getSuggestedValues(entityType: XdEntityType<*>, field: IField, prefix: String, projects: Collection<XdProject>): Sequence<Suggestion> {
        // The context is created anew on each call and scoped to the requested projects before any
        // predicate or LocalContext reads it.
        val context = getContextFactory().createSearchContext(getLoggedInUser())
        context.contextFolders = projects
        return getPrefixTrees().read { data ->
            sequence {
                // Values already turned into a suggestion, so a value reachable under several tree
                // keys is offered only once.
                val suggested = hashSetOf<Any>()
                val usedOptions = hashMapOf<String, Suggestion>()
                for (treeKey in field.getTreeKeys(context).minus(exceptTrees)) {
                    val iterable = getCharIterableFactory().createCharSequenceIterable(prefix)
                    // A value under the prefix node is kept only if every predicate in the
                    // AndPredicate accepts it; ProjectMatchesContextPredicate limits project
                    // values to the context's projects.
                    val values = getValues(treeKey as PrefixIterableKey<Any>, iterable, AndPredicate(
                            CanReadProjectDocumentPredicate, MatchContextPredicate(context),
                            ProjectMatchesContextPredicate(context.projects),
                            MatchProjectsAndCategoryPredicate(context, ISearchContext.Activity.SUGGESTING_QUERY, entityType, projects, listOf(field))), data).iterator()
                    values.forEach {
                        if (it is Suggestable) {
                            if (!suggested.contains(it)) {
                                val suggestion = SuggestProcessor.VALUE_PROCESSOR.getSuggestion(
                                        LocalContext(context.projects), it, prefix, 0, prefix.length)
                                if (suggestion != null) {
                                    suggested.add(it)
                                    val option = suggestion.option
                                    // Example: options "Open" then "open" share the key "open", so
                                    // the second is not yielded and marks the first as multi-value
                                    // instead.
                                    val usedOptionKey = option.lowercase(Locale.ROOT)
                                    // options that differ only in case are merged into the first suggestion
                                    val usedOption = usedOptions.putIfAbsent(usedOptionKey, suggestion)
                                    if (usedOption != null) {
                                        usedOption.setMultiValue()
                                    } else {
                                        yield(suggestion)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Values other than ProjectFieldValue always pass; a ProjectFieldValue passes when the project
     * list is null, empty, or contains its fieldValue.
     */
    class ProjectMatchesContextPredicate(val contextProjects: Collection<XdProject>?) : IPredicate {
        override fun matches(parentValue: Any?): Boolean {
            if (parentValue is ProjectFieldValue) {
                contextProjects?.let {
                    return it.isEmpty() || it.contains(parentValue.fieldValue)
                }
            }
            return true
        }
    }

    /**
     * Moves a prefix iterator along the characters of pathInTree; if that path is absent the
     * result is empty, otherwise it is each value under the reached node that the predicate
     * accepts.
     */
    private fun getValues(treeKey: PrefixIterableKey<Any>, pathInTree: CharIterable, predicate: IPredicate, data: IPrefixTreesData): Sequence<Any> {
        val iterator = data.getTree(treeKey).prefixIterator()
        return if (iterator.move(pathInTree)) {
            iterator.getDescendantValues(predicate)
        } else {
            sequenceOf<Any>()
        }
    }

}
