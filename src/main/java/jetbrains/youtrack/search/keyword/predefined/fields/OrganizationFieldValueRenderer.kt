/*
 * Declares a field value renderer using only FieldValueRenderer's default members.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.youtrack.api.customfields.FieldValueRenderer

class OrganizationFieldValueRenderer : FieldValueRenderer
