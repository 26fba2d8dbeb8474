/*
 * Upgrades an on-device Realm database from the schema version it was written with to the layout
 * the model classes now expect, through a singleton that Realm calls as its RealmMigration. The
 * single migrate method works on untyped DynamicRealm objects and looks up each class by the
 * simple name of its model class. It then adds, renames, removes or retypes fields, creates new
 * classes, and fills existing rows through transform. Steps form a chain keyed by a local version
 * counter, so one call can carry a store across many versions. One step reads the stored user name
 * from sharedPrefs to build new assignment IDs.
 */
package com.jalneto.firstaudit.dpModel

import android.util.Log
import com.jalneto.firstaudit.sharedPrefs
import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.RealmMigration
import io.realm.RealmObjectSchema
import io.realm.RealmSchema
import java.util.Date
import java.util.UUID

/*
Schema Changes
0 -> 1:
     - FAQuestion > added isVisible (Boolean), isRequired (Boolean), globalSignature (String, required)
     - FAQuestion > set all isVisible to true
     - FAAssignment > added contact_header, email_header, emailcc_header, contact_name (String)
     - FASlug > added showOrder (Int)
*/

object MigrationHelper : RealmMigration {

    /**
     * Equals the starting version of the last step in migrate, which is the newest layout this
     * migration handles.
     */
    const val oldSchemaVersion = 17L

    /**
     * Each step runs only when schemaVersion equals its starting version and then increments it, so a
     * store at version k runs every step from k onward in order. Later steps rely on fields added
     * by earlier ones, so steps must not be reordered.
     */
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema
        // Local counter that each step advances, so steps run one after another in a single call.
        // For example, a store at version 5 first renames faSlug, then passes through steps 6 to
        // 16, and ends with step 17 adding baseQuestionId.
        var schemaVersion = oldVersion
        if (schemaVersion == 0L) {
            Log.d("realm", "oldVersion :$schemaVersion")
            // With ?.apply, a missing class skips its changes silently, while schemaVersion still
            // advances past this step.
            schema.get(FAQuestion::class.java.simpleName)?.apply {
                // A primitive boolean field cannot hold null, so existing questions would read
                // false; the chained transform makes every existing question visible instead.
                addField("isVisible", Boolean::class.javaPrimitiveType)
                    .transform { question ->
                        question.setBoolean("isVisible", true)
                    }
                // No transform follows isRequired, so existing questions keep the primitive
                // default false.
                addField("isRequired", Boolean::class.javaPrimitiveType)
                addField("globalSignature", String::class.java)
                setRequired("globalSignature", true)
            }

            schema.get(FAAssignment::class.java.simpleName)?.apply {
                addField("contact_header", String::class.java)
                addField("email_header", String::class.java)
                addField("emailcc_header", String::class.java)
                addField("contact_name", String::class.java)
            }

            schema.get(FASlug::class.java.simpleName)?.apply {
                addField("showOrder", Int::class.javaPrimitiveType)
            }

            schemaVersion++
        }



        if (schemaVersion == 1L) {
            // duration is a primitive int, so existing assignments read 0 here.
            schema.get(FAAssignment::class.java.simpleName)?.apply {
                addField("duration", Int::class.javaPrimitiveType)
            }

            schemaVersion++
        }



        if (schemaVersion == 2L) {
            schema.get(FAAssignment::class.java.simpleName)?.apply {
                // The old id field is dropped with all its values and recreated as a required
                // String, so no earlier id survives; the transform below gives each assignment a
                // fresh value.
                removeField("id")
                addField("id", String::class.java)
                setRequired("id", true)
                // Each id is the value sharedPrefs returns for keyUserName, with "AssignmentId"
                // passed as the second argument, followed by a random UUID.
                transform { assignment ->
                    assignment.setString(
                        "id",
                        (sharedPrefs.getValue(sharedPrefs.keyUserName, "AssignmentId") as String?) + UUID.randomUUID()
                    )
                }
                // The primary key is added only after the transform, because a primary key needs
                // distinct values and the UUID suffix gives every row its own id.
                addPrimaryKey("id")
            }

            schemaVersion++
        }

        if (schemaVersion == 3L) {
            // Same pattern as step 2, applied to three classes: add a required String key, fill it
            // with a random UUID per object, then make it the primary key.
            schema.get(FASlug::class.java.simpleName)?.apply {
                addField("slugId", String::class.java)
                setRequired("slugId", true)
                transform { slug ->
                    slug.setString("slugId", UUID.randomUUID().toString())
                }
                addPrimaryKey("slugId")
            }

            schema.get(FAQuestion::class.java.simpleName)?.apply {
                addField("questionID", String::class.java)
                setRequired("questionID", true)
                transform { question ->
                    question.setString("questionID", UUID.randomUUID().toString())
                }
                addPrimaryKey("questionID")
                // Removing the faChecklist field also drops whatever link each question held
                // there.
                removeField("faChecklist")
            }

            schema.get(FAChecklist::class.java.simpleName)?.apply {
                addField("checklistID", String::class.java)
                setRequired("checklistID", true)
                transform { checklist ->
                    checklist.setString("checklistID", UUID.randomUUID().toString())
                }
                addPrimaryKey("checklistID")
            }

            schemaVersion++
        }

        if (schemaVersion == 4L) {
            schema.get(FAAssignment::class.java.simpleName)?.apply {
                addField("timeStamp", Long::class.javaPrimitiveType)
                // Writes 0 into every existing assignment; this equals the default a new primitive
                // long field already has.
                transform { assignment ->
                    assignment.setLong(
                        "timeStamp",
                        0
                    )
                }
            }

            schemaVersion++
        }

        if (schemaVersion == 5L) {
            schema.get(FAAssignment::class.java.simpleName)?.apply {
                // renameField keeps the stored links under the new name faSlugs, unlike the
                // remove-and-add used for id in step 2.
                renameField("faSlug", "faSlugs")
                addField("isDeleted", Boolean::class.javaPrimitiveType)
                transform { assignment ->
                    assignment.setBoolean("isDeleted", false)
                }
            }

            schemaVersion++
        }

        if (schemaVersion == 6L) {
            // New classes must exist before anything links to them. FADependencyItem is needed for
            // the list in FADependency, which in turn is needed for faDependencies in FAQuestion,
            // so these three blocks cannot be reordered.
            val faDependencyItem = schema.create(FADependencyItem::class.java.simpleName).apply {
                addField("dependencyItemID", String::class.java)
                setRequired("dependencyItemID", true)
                addPrimaryKey("dependencyItemID")
                // In Kotlin, Int::class.java is the primitive int class, so the field starts as
                // required; setNullable then lets it hold null. negative and connection below get
                // no such call and stay non-null.
                addField("questionSortNumber", Int::class.java).setNullable("questionSortNumber", true)
                addRealmListField("answers", String::class.java)
                addField("value", String::class.java)
                addField("operation", String::class.java)
                addField("negative", Int::class.java)
                addField("connection", Int::class.java)
            }

            val faDependency = schema.create(FADependency::class.java.simpleName).apply {
                addField("dependencyID", String::class.java)
                setRequired("dependencyID", true)
                addPrimaryKey("dependencyID")
                addField("connection", Int::class.java)
                // Links FADependency to the item class created just above through the schema
                // object kept in faDependencyItem.
                addRealmListField("dependencyItems", faDependencyItem)
            }

            schema.get(FAQuestion::class.java.simpleName)?.apply {
                addField("translation", String::class.java)
                addField("preDefinedAnswer", String::class.java)
                setRequired("preDefinedAnswer", true)
                addField("infoBoxUrl", String::class.java)
                setRequired("infoBoxUrl", true)
                addRealmListField("faDependencies", faDependency)
                // Existing questions start visible for dependency through the transform, rather
                // than at the primitive default false.
                addField("isVisibleForDependency", Boolean::class.javaPrimitiveType)
                transform { question ->
                    question.setBoolean("isVisibleForDependency", true)
                }
            }
            schemaVersion++
        }

        if (schemaVersion == 7L) {
            schema.get(FAChecklist::class.java.simpleName)?.apply {
                // A new String field holds null in existing checklists; each transform writes an
                // empty string so termsPath and termsUrl are non-null for old rows.
                addField("termsPath", String::class.java)
                transform { checklist ->
                    checklist.setString("termsPath", "")
                }
                addField("termsUrl", String::class.java)
                transform { checklist ->
                    checklist.setString("termsUrl", "")
                }
                // addField returns the same schema, so setNullable chains onto it and turns the
                // primitive boolean into a field that may hold null.
                addField("isLocked", Boolean::class.javaPrimitiveType).setNullable("isLocked", true)
            }

            schemaVersion++
        }

        if (schemaVersion == 8L) {
            // The revisor class is created first because it is referenced twice below: as a list
            // on FAChecklist and as a single link on FAAnswer.
            val revisor = schema.create(FARevisor::class.java.simpleName).apply {
                addField("revisorID", String::class.java)
                setRequired("revisorID", true)
                addPrimaryKey("revisorID")
                addField("username", String::class.java)
                addField("firstname", String::class.java)
                addField("lastname", String::class.java)
            }

            schema.get(FAChecklist::class.java.simpleName)?.apply {
                addField("reviseType", Int::class.java)
                addRealmListField("faRevisors", revisor)
            }

            schema.get(FAAnswer::class.java.simpleName)?.apply {
                addRealmObjectField("revisor", revisor)
                addField("revisorEndDate", Date::class.java)
            }
             schemaVersion++
        }

        if (schemaVersion == 9L) {
            // The created class is not kept in a variable; step 15 finds it again with schema.get
            // to add index.
            schema.create(FACheckoutData::class.java.simpleName).apply {
                addField("checkoutDataID", String::class.java)
                setRequired("checkoutDataID", true)
                addPrimaryKey("checkoutDataID")
                addField("checkoutDate", String::class.java)
                addField("checkoutStatus", String::class.java)
                addField("checkoutUsername", String::class.java)
                addField("checkoutValue", String::class.java)
                addField("entryOrder", Int::class.java).setNullable("entryOrder", true)
                addField("tourDataId", Int::class.java).setNullable("tourDataId", true)
                addField("checklistId", Int::class.java).setNullable("checklistId", true)
            }

            schema.get(FAAssignment::class.java.simpleName)?.apply {
                // tourDataId on assignments is nullable, matching the tourDataId field on the
                // checkout class just created.
                addField("tourDataId", Int::class.java).setNullable("tourDataId", true)
            }
            schemaVersion++
        }
        if (schemaVersion == 10L) {
            schema.get(FAQuestion::class.java.simpleName)?.apply {
                // A list of primitive Strings, not a link to another class; existing questions
                // start with an empty list.
                addRealmListField("dropdownDataSetValues",String::class.java)
            }
             schemaVersion++
        }

        if (schemaVersion == 11L) {
            schema.get(FAAssignment::class.java.simpleName)?.apply {
                addField("isDataUploaded", Boolean::class.javaPrimitiveType)
            }
            schema.get(FAQuestion::class.java.simpleName)?.apply {
                addField("isRequiredPhoto", Boolean::class.javaPrimitiveType)
                addField("isNewAdded", Boolean::class.javaPrimitiveType)
                addField("showCommentField", Boolean::class.javaPrimitiveType)
                // Each transform makes its own pass over the existing questions, first setting
                // showCommentField to true and then showPhotoField.
                transform { question ->
                    question.setBoolean("showCommentField", true)
                }
                addField("showPhotoField", Boolean::class.javaPrimitiveType)
                transform { question ->
                    question.setBoolean("showPhotoField", true)
                }
                // deficiency, valueMax and valueMin are made nullable, so a question may leave
                // them unset.
                addField("deficiency", Int::class.java).setNullable("deficiency", true)
                addField("valueMax", Float::class.java).setNullable("valueMax", true)
                addField("valueMin", Float::class.java).setNullable("valueMin", true)
            }
            schema.get(FAImage::class.java.simpleName)?.apply {
                addField("isUploaded", Boolean::class.javaPrimitiveType)
            }
            schemaVersion++
        }

        if (schemaVersion == 12L) {
            schema.get(FAAssignment::class.java.simpleName)?.apply {
                addField("type", Int::class.javaPrimitiveType)
                addField("isCheckedOut", Boolean::class.javaPrimitiveType)
                addField("auditorCanFinish", Boolean::class.javaPrimitiveType)
                // Only auditorCanFinish is set to true for existing assignments; type and
                // isCheckedOut keep the primitive defaults 0 and false.
                transform { assignment ->
                    assignment.setBoolean("auditorCanFinish", true)
                }
            }
            schema.get(FAAnswer::class.java.simpleName)?.apply {
                addField("preDefinedAnswer", String::class.java)
                // This preDefinedAnswer field belongs to FAAnswer and is separate from the
                // same-named FAQuestion field added in step 6.
                setRequired("preDefinedAnswer", true)
            }
            schema.get(FAQuestion::class.java.simpleName)?.apply {
                addField("auditorName", String::class.java)
                setRequired("auditorName", true)
                addField("isEditable", Boolean::class.javaPrimitiveType)
                transform { question ->
                    question.setBoolean("isEditable", true)
                }
            }
            // imageUrl is added as a nullable String, while isEditable is set to true for every
            // existing image.
            schema.get(FAImage::class.java.simpleName)?.apply {
                addField("imageUrl", String::class.java)
                addField("isEditable", Boolean::class.javaPrimitiveType)
                transform { image ->
                    image.setBoolean("isEditable", true)
                }
            }
            schemaVersion++
        }

        if (schemaVersion == 13L) {
            schema.get(FAAssignment::class.java.simpleName)?.apply {
                // tourId is nullable, so existing assignments need no transform.
                addField("tourId", Int::class.java).setNullable("tourId", true)
            }
            schemaVersion++
        }

        if (schemaVersion == 14L) {
            schema.get(FAAssignment::class.java.simpleName)?.apply {
                // A list of strings on the assignment, paired with the required deficiencyType
                // string added to each question below.
                addRealmListField("deficiencyTypeList", String::class.java)
            }
            schema.get(FAQuestion::class.java.simpleName)?.apply {
                addField("deficiencyType", String::class.java)
                setRequired("deficiencyType", true)
            }
            schemaVersion++
        }

        if (schemaVersion == 15L) {
            schema.get(FACheckoutData::class.java.simpleName)?.apply {
                // index is added to the FACheckoutData class created in step 9, so this step
                // relies on step 9 having run earlier.
                addField("index", Int::class.java).setNullable("index", true)
            }
            schemaVersion++
        }

        if (schemaVersion == 16L) {
            schema.create(FATodo::class.java.simpleName).apply {
                addField("id", String::class.java)
                setRequired("id", true)
                addPrimaryKey("id")
                addField("todoId", String::class.java)
                setRequired("todoId", true)
                addField("description", String::class.java)
                setRequired("description", true)
                addField("station", String::class.java)
                setRequired("station", true)
                addField("username", String::class.java)
                setRequired("username", true)

                // Int::class.java and Boolean::class.java are Kotlin primitive classes, so tourId,
                // state, isDeleted and period are required without a setRequired call.
                addField("tourId", Int::class.java)
                addField("state", Int::class.java)
                addField("isDeleted", Boolean::class.java)

                addField("todoAt", Date::class.java)
                setRequired("todoAt", true)

                addField("period", Int::class.java)

                addField("createdAt", Date::class.java)
                setRequired("createdAt", true)
                addField("editAt", Date::class.java)
                setRequired("editAt", true)

                // Unlike the ?.apply lookups in other steps, the !! throws a NullPointerException
                // when FAAssignment is absent, which aborts the migration rather than skipping the
                // field.
                addRealmListField("todoAssignments", schema.get(FAAssignment::class.java.simpleName)!!)
            }

            schemaVersion++
        }

        // This step does not increment schemaVersion, so a new step after it must add the increment
        // here.
        if (schemaVersion == 17L) {
            // baseQuestionId is a nullable Int, so existing questions need no transform.
            schema.get(FAQuestion::class.java.simpleName)?.apply {
                addField("baseQuestionId", Int::class.java).setNullable("baseQuestionId", true)
            }
        }
    }
}
