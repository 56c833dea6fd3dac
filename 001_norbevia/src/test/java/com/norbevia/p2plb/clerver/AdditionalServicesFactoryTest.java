package com.norbevia.p2plb.clerver;

import static org.junit.Assert.assertSame;

import org.junit.Test;

/** A factory subclass supplies the AdditionalServices of the updaters it creates. */
public class AdditionalServicesFactoryTest
{
    @Test
    public void updaterCreatesItsServicesThroughTheFactoryThatMadeIt()
    {
        AdditionalServicesFactory factory = new AdditionalServicesFactory() {
            @Override
            public AdditionalServices createAdditionalServices() {
                return new AdditionalServices();
            }
        };
        assertSame(factory, factory.createAdditionalServicesUpdater(null).factory);
    }
}
