// Stand-in for Realm Java annotations used by this app, written from the app's callers.
package io.realm.annotations

/** Marks the field whose value keys an object in its class table. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

/** Marks a RealmResults field filled, on read, with the objects whose [value] field links to this one. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class LinkingObjects(val value: String)
