// Stand-in for the REST resource library (not the real one): only what this module calls, written from its callers.
package jetbrains.gap.resource.pojo

/** The `$type` name of a REST class in JSON, instead of its simple name. */
@Target(AnnotationTarget.CLASS)
annotation class CustomTypeId(val id: String)
