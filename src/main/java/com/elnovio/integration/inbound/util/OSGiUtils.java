package com.elnovio.integration.inbound.util;

import aQute.bnd.annotation.component.Component;

/**
 * OSGi service that JMSWorkAgent binds.
 */
@Component( provide = OSGiUtils.class )
public class OSGiUtils {
}
