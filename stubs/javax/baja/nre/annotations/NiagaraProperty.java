// Stand-in for the station framework's property annotation (see README).
package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface NiagaraProperty
{
    String name();

    String type();

    String defaultValue();

    int flags();
}
