package jetbrains.youtrack.spring.runtime

import org.springframework.beans.factory.ListableBeanFactory
import org.springframework.beans.factory.NoSuchBeanDefinitionException
import org.springframework.beans.factory.config.BeanFactoryPostProcessor
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory
import org.springframework.stereotype.Component

/** Bean lookup over the server's Spring context. */
object ServiceLocator {
    /** The beans of the context (set before any bean is made). */
    lateinit var applicationContext: ListableBeanFactory

    /**
     * Unchecked: a wrong T fails where the caller uses the value, not here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getBean(name: String): T = applicationContext.getBean(name) as T

    /**
     * Null only when no bean has that name; any other failure still throws.
     */
    fun <T> getOptionalBean(name: String): T? = try {
        getBean(name)
    } catch (e: NoSuchBeanDefinitionException) {
        null
    }

    @JvmName("getOptionalBeanAny")
    fun getOptionalBean(name: String): Any? = getOptionalBean<Any>(name)
}

/** Hands the bean factory of the context that scans it to [ServiceLocator], before any bean is made. */
@Component
class ServiceLocatorInitializer : BeanFactoryPostProcessor {
    override fun postProcessBeanFactory(beanFactory: ConfigurableListableBeanFactory) {
        // Runs after the bean definitions load and before any singleton is made, so beans can use
        // the locator while being built.
        ServiceLocator.applicationContext = beanFactory
    }
}
