package jetbrains.youtrack.start

import jetbrains.charisma.parser.UserPrefixTreeCreator
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.persistent.listeners.LocalXdListener
import jetbrains.youtrack.refactoring.RingContextRefactoringList
import jetbrains.youtrack.search.keyword.PrefixTrees
import org.springframework.context.ApplicationContext

/** The start-up calls the server makes once its context is up and its data is there. */
object StartUp {
    fun run(context: ApplicationContext) {
        // The trees are filled in one transaction, before the listeners are made and the
        // refactorings run.
        transactional {
            context.getBean(PrefixTrees::class.java).init()
            context.getBean(UserPrefixTreeCreator::class.java).apply {
                // Users are installed before the user tree is recalculated from them.
                installUsers()
                recalculateUserTree()
            }
        }
        // this node's own listeners are made on first use: make them now, so they hear every change
        context.getBeansOfType(LocalXdListener::class.java)
        // stored queries are parsed by the refactorings, so they run once the trees are filled
        context.getBeansOfType(RingContextRefactoringList::class.java).values.forEach { it.applyRefactorings() }
    }
}
