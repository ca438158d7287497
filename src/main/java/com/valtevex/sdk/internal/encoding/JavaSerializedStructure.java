/*
 * Reads parts of a jdeserialize class description or array in forms ready for class generation.
 * Interface and field arrays that are absent become empty lists.
 */
package com.valtevex.sdk.internal.encoding;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.bytebuddy.description.modifier.ModifierContributor;
import net.bytebuddy.description.modifier.SyntheticState;

import org.unsynchronized.jdeserialize.arrayobj;
import org.unsynchronized.jdeserialize.classdesc;
import org.unsynchronized.jdeserialize.field;

final class JavaSerializedStructure {

    private JavaSerializedStructure() {
        throw new UnsupportedOperationException();
    }

    static List<String> proxyInterfaces(classdesc classDesc) {
        if (classDesc.interfaces == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(classDesc.interfaces);
    }

    static List<field> classFields(classdesc classDesc) {
        if (classDesc.fields == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(classDesc.fields);
    }

    /**
     * A missing array counts as always null, and so does an empty one, since no element is
     * non-null.
     */
    static boolean alwaysNull(arrayobj array) {
        if (array == null) {
            return true;
        }
        for (Object data : array.data) {
            if (data != null) {
                return false;
            }
        }
        return true;
    }

    static Set<? extends ModifierContributor.ForField> fieldModifiers(field classField) {
        // Fields that refer to an enclosing instance get the synthetic modifier; all other fields
        // get none.
        if (classField.isInnerClassReference()) {
            return Collections.singleton(SyntheticState.SYNTHETIC);
        }
        return Collections.emptySet();
    }
}
