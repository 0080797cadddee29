package jetbrains.charisma.persistent.multinode

/** This server is a secondary node of a cluster (it must not write); set with the system property "youtrack.secondaryNode". */
val isSecondary: Boolean get() = java.lang.Boolean.getBoolean("youtrack.secondaryNode")
