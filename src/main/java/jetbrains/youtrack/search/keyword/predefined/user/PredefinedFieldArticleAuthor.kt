package jetbrains.youtrack.search.keyword.predefined.user

import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.search.keyword.predefined.UserPredefinedField
import org.springframework.stereotype.Service

/**
 * Visual filter position 91 places this field directly after "by:" (90); the reporter property serves as the
 * article author.
 */
@Service("predefinedFieldArticleAuthor")
class PredefinedFieldArticleAuthor : UserPredefinedField(1801, "predefined_field.article_author", 91, null, XdArticle::reporter)
