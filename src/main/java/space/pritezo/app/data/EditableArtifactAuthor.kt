/*
 * Distinguishes the two authors of an editable artifact: Buddy or Person.
 */
package space.pritezo.app.data

enum class EditableArtifactAuthor { Buddy, Person }
