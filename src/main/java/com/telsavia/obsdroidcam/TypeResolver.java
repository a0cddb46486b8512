/*
 * Classifies type descriptors into value kinds. getKind maps infos of type MapTypeInfo to
 * POLY_OBJ, the list literal to LIST, the map literal to MAP or LIST depending on its first type
 * argument, and everything else to OBJ. To judge that argument it calls resolveInlined, which
 * recursively strips inline wrappers and follows Any descriptors through ModuleRegistry.
 */
package com.telsavia.obsdroidcam;

public abstract class TypeResolver {

    // Looks up "any" descriptors in the module context and unwraps inline descriptors to their first argument.
    public final static TypeDescriptor resolveInlined(final TypeDescriptor typeDescriptor_, final ModuleContext context) {
        Checks.checkNotNullParameter(typeDescriptor_, "<this>");
        Checks.checkNotNullParameter(context, "module");

        // When the registry has no match, or the nested resolution returns null, control reaches
        // the final return and the original Any descriptor comes back unchanged.
        if (Checks.areEqual(typeDescriptor_.getInfo(), TypeInfo.Any.INSTANCE)) {
            final TypeDescriptor match = ModuleRegistry.findModule(context, typeDescriptor_);
            if (match != null) {
                final TypeDescriptor nested = TypeResolver.resolveInlined(match, context);
                if (nested != null) return nested;
            }
        } else {
            if (!typeDescriptor_.isInline()) {
                return typeDescriptor_;
            }
            // Recursing on argument 0 unwraps nested wrappers, so inline(inline(X)) becomes X, and
            // recursion stops once X is not inline.
            return TypeResolver.resolveInlined(typeDescriptor_.getArgument(0), context);
        }
        return typeDescriptor_;
    }

    public final static ValueKind getKind(final ValueScope valueScope, final TypeDescriptor typeDescriptor_) {
        Checks.checkNotNullParameter(valueScope, "<this>");
        Checks.checkNotNullParameter(typeDescriptor_, "desc");

        final TypeInfo t = typeDescriptor_.getInfo();
        if (t instanceof MapTypeInfo) return ValueKind.POLY_OBJ;

        if (Checks.areEqual(t, TypeLiterals.ListType.INSTANCE)) {
            return ValueKind.LIST;
        }

        if (Checks.areEqual(t, TypeLiterals.MapType.INSTANCE)) {
            // The key is judged after unwrapping, so an inline wrapper around an object type still
            // yields MAP.
            final TypeDescriptor resolved = TypeResolver.resolveInlined(typeDescriptor_.getArgument(0), valueScope.getContext());
            final TypeInfo t2 = resolved.getInfo();
            if (t2 instanceof ObjectTypeInfo || Checks.areEqual(t2, TypeInfo.ObjectType.INSTANCE)) {
                return ValueKind.MAP;
            }
            // Other key types are only accepted when the scope's configuration allows them
            if (!valueScope.getConfiguration().allowsComplexKeys()) {
                // ErrorFactory.fail only supplies the exception and the throw raises it, so a
                // disallowed key never reaches the LIST return.
                throw ErrorFactory.fail(resolved);
            }
            return ValueKind.LIST;
        }
        return ValueKind.OBJ;
    }
    
}
