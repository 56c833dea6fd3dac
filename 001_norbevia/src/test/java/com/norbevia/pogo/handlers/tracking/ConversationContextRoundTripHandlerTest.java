package com.norbevia.pogo.handlers.tracking;

import com.norbevia.pogo.async.test.FakeMessageContext;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.transport.ParamBucket;

import junit.framework.TestCase;

/**
 * Tests for com.norbevia.pogo.handlers.tracking.ConversationContextRoundTripHandler.
 */
public class ConversationContextRoundTripHandlerTest extends TestCase {
    private FakeMessageContext mc;
    private ParamBucket paramBucket;

    private ConversationContextRoundTripHandler handler;
    private BIBusEnvelope requestEnvelope;

    protected void setUp() throws Exception {
        handler = new ConversationContextRoundTripHandler();
        mc = new FakeMessageContext();
        mc.disableFakeProperties();

        paramBucket = new ParamBucket();
        mc.setProperty("request.param_bucket", paramBucket);

        requestEnvelope = new BIBusEnvelope();
        mc.setProperty("request.envelope", requestEnvelope);
    }

    /**
     * test for the ui.routingServerGroup form variable.
     *
     * @throws PogoException  when a problem happens is not expected.
     */
    public void testPPServerGroupWithUI() throws PogoException {
        // No suffix, so the request is non-affine and the powerPlayService form lookup applies.
        setSoapAction("powerPlayService");
        invokeImplForParameter("ui.routingServerGroup", "UiRoutingServerGroup");
    }


    /**
     * test for the ppes_routingsg form variable.
     *
     * @throws PogoException  when a problem happens is not expected.
     */
    public void testPPServerGroupWithPP() throws PogoException {
        setSoapAction("powerPlayService");
        // Only ppes_routingsg is in the form, so this exercises the fallback from
        // ui.routingServerGroup.
        invokeImplForParameter("ppes_routingsg", "PPRoutingServerGroup");
    }


    /**
     * test for absolute affinity.
     * @throws Exception exception should not be expected.
     */
    public void testAbsoluteAffinity() throws Exception {
        // The suffix makes the request affine, so the form routing group must not be copied into
        // the envelope.
        setSoapAction("powerPlayService.absolute");

        String requestServerGroup = invokeGetServerGroup("ui.routingServerGroup", "UiRoutingServerGroup");
        assertNull(requestServerGroup);
    }


    /**
     * test for setting the form routing server group when an existing one already exists.
     * @throws Exception exception should not be expected.
     */
    public void testNoChangeToExistingServerGroup() throws Exception {
        setSoapAction("powerPlayService");
        // A routing group already in the envelope must win over the form value.
        requestEnvelope.setRoutingServerGroup("existingServerGroup");

        String requestServerGroup = invokeGetServerGroup("ui.routingServerGroup", "UiRoutingServerGroup");
        assertEquals("existingServerGroup", requestServerGroup);
    }


    /**
     * test for the disp.routingServerGroup form variable.
     *
     * @throws Exception  exception should not be expected.
     */
    public void testDispServerGroup() throws Exception {
        // The root starts with "mms", so disp.routingServerGroup is read even though the action
        // has a suffix.
        setSoapAction("mms.session");
        invokeImplForParameter("disp.routingServerGroup", "DispRoutingServerGroup");
    }


    /**
     * test without a param bucket.
     *
     * @throws Exception  exception should not be expected.
     */
    public void testNoParamBucket() throws Exception {
        // With no param bucket the handler returns first thing, so the envelope keeps no routing
        // group.
        mc.setProperty("request.param_bucket", null);
        handler.invokeImpl(mc);
        String routingServerGroup = requestEnvelope.getRoutingServerGroup();
        assertNull(routingServerGroup);
    }



    /**
     * A tracking string built by the helper comes back in pps_tracking and names the same node.
     *
     * @throws Exception  exception should not be expected.
     */
    public void testTrackingElementRoundTrip() throws Exception {
        BIBusEnvelope conversation = new BIBusEnvelope();
        conversation.setConversationContextID("abc");
        conversation.setConversationContextNodeID("N1");
        conversation.setConversationContextProcessID(3);
        setSoapAction("reportService.absolute");
        paramBucket.add(ConversationContextRoundTripHandler.FORM_VAR_NAME,
                new ConversationContextRoundTripHelper().createTrackingElement(5000, "working", conversation));

        handler.invokeImpl(mc);
        assertEquals("N1", requestEnvelope.getConversationContextNodeID());
        assertEquals("abc", requestEnvelope.getConversationContextID());
    }


    // Common method for setting param for parameter and assert routing server group is the expected serverGroup
    private void invokeImplForParameter(String parameter, String serverGroup) throws PogoException {
        String requestServerGroup = invokeGetServerGroup(parameter, serverGroup);

        assertEquals(serverGroup, requestServerGroup);
    }


    // Common method for getting server group from form parameter.
    private String invokeGetServerGroup(String parameter,
            String serverGroup) throws PogoException {
        // The value is put into the form first, so the envelope's routing group afterwards shows
        // whether the handler copied it.
        paramBucket.add(parameter, serverGroup);
        handler.invokeImpl(mc);
        String requestServerGroup = requestEnvelope.getRoutingServerGroup();
        return requestServerGroup;
    }

    private void setSoapAction(String soapAction) {
        mc.setProperty("request.soapaction", soapAction);
    }

}
