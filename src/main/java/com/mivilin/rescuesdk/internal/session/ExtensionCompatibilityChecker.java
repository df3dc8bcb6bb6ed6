/*
 * Refuses to add an extension class that conflicts with ones already chosen, using the Reject
 * annotation, whose value lists class names. The check runs both ways: first each existing
 * extension's rejection list is searched for the candidate's name, then the candidate's own list
 * is searched for the names of existing extensions. The first match throws
 * UnsupportedOperationException naming both classes.
 */
package com.mivilin.rescuesdk.internal.session;

import com.annimon.stream.Stream;
import com.mivilin.rescuesdk.api.ext.Extension;

import java.util.AbstractMap;
import java.util.Set;

class ExtensionCompatibilityChecker {

    /**
     * Leaves the set unchanged. An empty set always passes, since neither direction then has
     * anything to compare against.
     */
    public void check(Set<Class<? extends Extension>> extensionSet, Class<? extends Extension> ext) {
        checkExistingAgainstCandidate(extensionSet, ext);
        checkCandidateAgainstExising(ext, extensionSet);
    }

    private static void checkCandidateAgainstExising(Class<? extends Extension> ext, Set<Class<? extends Extension>> extensionSet) {
        if (ext.isAnnotationPresent(Reject.class)) {
            Stream.of(ext.getAnnotation(Reject.class).value())
                    .forEach(expelledExtensionToCheck -> {
                        if (expelledExtensionAlreadyRequested(extensionSet, expelledExtensionToCheck)) {
                            throw newException(ext, expelledExtensionToCheck);
                        }
                    });
        }
    }

    private static boolean expelledExtensionAlreadyRequested(Set<Class<? extends Extension>> extensionSet, String expelledExtensionToCheck) {
        // Compares by Class.getName, so a name in Reject must be a binary name, such as
        // a.b.Outer$Inner for a nested class, to match.
        return Stream.of(extensionSet).map(Class::getName).anyMatch(expelledExtensionToCheck::equals);
    }

    private static void checkExistingAgainstCandidate(Set<Class<? extends Extension>> extensionSet, Class<? extends Extension> ext) {
        Stream.of(extensionSet)
                .filter(extension -> extension.isAnnotationPresent(Reject.class))
                .map(ExtensionCompatibilityChecker::expelledClassesByExpeller)
                .filter(expelledAndExpeller -> whereCandidateExpelled(ext, expelledAndExpeller))
                .forEach(expelledAndExpeller -> {
                    // Example: if existing p.X has Reject value {"p.Y"} and the candidate is p.Y,
                    // the message reads "Unable to add p.Y because it is incompatibile with p.X".
                    throw newException(ext, expelledAndExpeller.getKey().getName());
                });
    }

    /**
     * Pairs each rejecting extension with its list, so a match can still name the existing
     * extension that objected.
     */
    private static AbstractMap.SimpleEntry<Class, String[]> expelledClassesByExpeller(Class<? extends Extension> extension) {
        return new AbstractMap.SimpleEntry<>(extension, extension.getAnnotation(Reject.class).value());
    }

    private static boolean whereCandidateExpelled(Class<? extends Extension> ext, AbstractMap.SimpleEntry<Class, String[]> expelledAndExpeller) {
        return Stream.of(expelledAndExpeller.getValue()).anyMatch(ext.getName()::equals);
    }

    private static UnsupportedOperationException newException(Class<?> ext, String expelledExtensionToCheck) {
        return new UnsupportedOperationException("Unable to add " + ext.getName() + " because it is incompatibile with " + expelledExtensionToCheck + ". Please use either one of these.");
    }
}
