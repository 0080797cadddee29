/*
 * Resolves a search query to a single issue entity when the query names exactly one issue and
 * nothing else, and otherwise returns null. The query is parsed against the given context. The one
 * non-whitespace term of the request is then read as a categorized field search, a bare positive
 * value or an issue reference. Any extra term, negation, range or second value rejects it.
 */
package jetbrains.youtrack.search.parser

import jetbrains.charisma.keyword.predefinedFieldIssue
import jetbrains.charisma.persistent.IssueFieldValue
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.service.SingleIssueAnalyzer
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue

import org.springframework.stereotype.Service

@Service("singleIssueAnalyzer")
class SingleIssueAnalyzerImpl : SingleIssueAnalyzer {
    public override fun getSingleRequestedIssue(context: Context, query: String?): Entity? {
        val parseResult: IParseResult = parser.parse(null, query, context as IContext)
        val ast = parseResult.ast as SearchRequestNode
        // Null when the request has no single term; each early return inside the lambda exits the
        // whole method with null.
        val requestedIssue: Entity? = ast.findSingleTerm()
            ?.let {
                // exactly one term item must consist of more than whitespace
                if (it[item].filter { it.children(Space).count() != it.children().count() }.count()  != 1) return null
                // The count check above guarantees exactly one such item, so this lookup finds it.
                val singleTerm = it[item].firstOrNull { it.children(Space).count() != it.children().count() }
                val value : IFieldValue? = when {
                    singleTerm[categorized].any() -> {
                        val categorizedNode = singleTerm[categorized].firstOrNull()
                        // Only a search-type category head qualifies, so other category types are
                        // rejected.
                        if (categorizedNode[categorizedHead].firstOrNull()?.type != CategoryType.SEARCH)
                            return null
                        if (categorizedNode[valueEnd][tail].any()) return null
                        val catValue = categorizedNode[valueEnd][head].first()
                        // Any tail after the first value, a negated value or a right-hand range
                        // bound disqualifies the query.
                        if (!catValue.pos || catValue[rangeEnd][rightValue].any()) return null
                        val categoryField = catValue[leftValue].firstOrNull()
                        val field = categoryField?.field
                        if (predefinedFieldIssue != field) return null
                        // A missing value list falls back to Int.MAX_VALUE, so it is rejected just
                        // like several values.
                        if ((categoryField?.fieldValues?.size ?: Int.MAX_VALUE) > 1)
                            return null
                        categoryField?.fieldValues?.firstOrNull()
                    }

                    singleTerm[positiveAlone][positiveAloneValue].any() -> {
                        // explicit positive search
                        val aloneValue = singleTerm[positiveAlone][positiveAloneValue].firstOrNull()
                        // The same fallback applies: null or multiple filter values reject the
                        // query.
                        if ((aloneValue?.filterValues?.count() ?: Int.MAX_VALUE) > 1) return null
                        aloneValue?.filterValues?.firstOrNull()
                    }
                    singleTerm[issue].any() -> {
                        singleTerm[issue].firstOrNull()?.issueValue
                    }
                    else -> {
                        // this is not an issue request
                        return null
                    }
                }
                (value as? IssueFieldValue)?.issueEntity
            }
        return requestedIssue
    }
}
