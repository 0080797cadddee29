package jetbrains.youtrack.start

import jetbrains.charisma.parser.UserPrefixTreeCreator
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.refactoring.RingContextRefactoringList
import jetbrains.youtrack.search.keyword.PrefixTrees
import org.springframework.context.ApplicationContext

/** The start-up calls the server makes once its context is up and its data is there. */
object StartUp {
    fun run(context: ApplicationContext) {
        context.getBeansOfType(RingContextRefactoringList::class.java).values.forEach { it.applyRefactorings() }
        transactional {
            context.getBean(PrefixTrees::class.java).init()
            context.getBean(UserPrefixTreeCreator::class.java).apply {
                installUsers()
                recalculateUserTree()
            }
        }
    }
}
