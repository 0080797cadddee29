package jetbrains.youtrack.core.persistent

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdPropertyDelegate
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery as entitiesAsQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdLink
import kotlinx.dnq.xdLinks
import kotlinx.dnq.xdProp
import kotlin.concurrent.thread
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A comment on an issue or an article; it may be limited to the members of one group. */
abstract class XdComment(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdComment>("Comment")

    var author: XdUser? by xdLink(XdUser)
    var created: Long by xdProp()
    var text: String? by xdProp()
    /**
     * Null means every user who can read the comment sees it.
     */
    var permittedGroup: XdUserGroup? by xdLink(XdUserGroup)
    val reactions by xdLinks(XdReaction)
}

class XdReaction(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdReaction>("Reaction")

    var author: XdUser? by xdLink(XdUser)
}

class XdOrganization(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdOrganization>("Organization")

    var name: String by xdProp()
    val users by xdLinks(XdUser)
}

class XdDateGroupingOption(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdDateGroupingOption>("DateGroupingOption") {
        val DAY by enumValue("DAY")
        val WEEK by enumValue("WEEK")
        val MONTH by enumValue("MONTH")
        val YEAR by enumValue("YEAR")
    }
}

/** The built-in group of all users, created on first use. */
val xdAllUsersGroup: XdUserGroup
    get() = findOrCreate({ XdUserGroup.all().asSequence().firstOrNull { it.allUsersGroup } }) { XdUserGroup.new { name = "All Users"; allUsersGroup = true } }

/** What [find] finds, else what [create] makes: in the current write transaction, else in a transaction of its own. */
fun <T : XdEntity> findOrCreate(find: () -> T?, create: () -> T): T {
    // If the entity already exists, it is returned within the caller's transaction.
    find()?.let { return it }
    val session = TransientEntityStore.threadSession
    // Inside a write transaction the entity is created there and becomes visible to others when
    // that transaction commits.
    if (session != null && !session.isReadonly) return create()
    // A read-only or absent transaction cannot create. A separate thread runs its own write
    // transaction, which has finished when join returns. find runs again inside it, so an entity
    // made meanwhile is not duplicated.
    thread { TransientEntityStore.transactional { find() ?: create() } }.join()
    // Throws if find still returns null in the caller's context.
    return find() ?: throw IllegalStateException("cannot create the entity")
}

/**
 * Turns an in-memory sequence back into a query of entityType.
 */
fun <T : XdEntity> Sequence<T>.asQuery(entityType: XdEntityType<T>): XdQuery<T> =
        map { it.entity }.asIterable().entitiesAsQuery(entityType)

/** A required to-one link: the property name is the link name. */
fun <T : XdEntity> xdParent(type: XdEntityType<T>): ReadWriteProperty<XdEntity, T> = object : ReadWriteProperty<XdEntity, T>, XdPropertyDelegate {
    // No separate database name: the property name is the link name.
    override val dbName: String? get() = null
    override val linkType: XdEntityType<*> get() = type

    // Reading throws when the link is unset, as the link is required.
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): T =
            type.wrap(thisRef.entity.getLink(property.name) ?: error("${thisRef.entity} has no ${property.name}"))

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) {
        thisRef.entity.setLink(property.name, value.entity)
    }
}

object IssueFolderImpl {
    @JvmStatic
    fun getNullName(): String = "<no name>"
}

/** The database environment; read-only while the store must not be written (e.g. on a secondary node). */
object PersistentDataEnvironment {
    /**
     * Volatile, so a switch made on one thread is seen by all threads.
     */
    @Volatile
    var readonly = false
}

val persistentDataEnvironment = PersistentDataEnvironment
