package jetbrains.charisma.main

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.findSecured
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/** `override val xdEntity: XdUser by entityDelegate()`: the stored entity of a [DatabaseEntity], wrapped. */
fun <T : XdEntity> entityDelegate() = ReadOnlyProperty<DatabaseEntity<*>, T> { thisRef, property ->
    @Suppress("UNCHECKED_CAST")
    XdEntityType.wrapAs(thisRef.entity, (property.returnType.classifier as KClass<T>).java)
}

/** The stored object a reference names, or null if there is none or it is not readable. */
fun <T : DatabaseEntity<*>> T?.findSecuredOrNull(): T? = this?.findSecured()
