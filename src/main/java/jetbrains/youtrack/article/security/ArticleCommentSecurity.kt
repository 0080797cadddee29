package jetbrains.youtrack.article.security

import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.security.SecurityService

/** Article comments: readable with READ_ARTICLE_COMMENT in the article's project, see [security]. */
val articleCommentSecurityService = SecurityService { entity, op, user -> security.isAccessible(entity, op, user) }
