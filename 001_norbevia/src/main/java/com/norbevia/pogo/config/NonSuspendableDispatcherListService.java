package com.norbevia.pogo.config;

/** A dispatcher list service that always reports itself as enabled,
 *    regardless of the disabled value it was created with.
 */
 
public class 
NonSuspendableDispatcherListService extends DispatcherListService
{
    public
    NonSuspendableDispatcherListService( String name, String disabled, String componentID )
    {
        super( name, disabled, componentID );
    }

    /**
     * Always false, so this service never reports itself as disabled.
     */
    @Override
    public boolean getDisabled()
    {
        return false;
    }
}
