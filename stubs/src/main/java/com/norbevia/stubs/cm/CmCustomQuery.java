// Part of the Content Manager stand-in (see ContentManagerStandIn): the custom call with the
// customReportQuery function steps that the Content Manager cache service sends. Each step is
// answered from the store in a response/queryResponse/queryResult of replies and a cacheValidator
// (made from the objects' store ids and modification times); a step whose validator is still
// current gets the cacheValidator alone.
//   reportQuery: the report at searchPath, with a hint naming the model of its package
//   packageQuery: the package at searchPath (or of the report of step "source") and its models
//   accountQuery / accountQueryCAM: the signed-on account (accountQueryCAM: a second item with the
//     capabilities)
//   dataSourceSignonQuery: the data source signons at searchPath
package com.norbevia.stubs.cm;

import com.norbevia.stubs.cm.CmStore.CmObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.QName;

class CmCustomQuery {

    private static final List<String> OBJECT_PROPERTIES = Arrays.asList("defaultName", "searchPath", "storeID", "modificationTime");

    static void answer(CmStore store, CmRequestProcessor processor, Element method, Element respBody, CmObject account)
        throws CmRequestProcessor.CmFault {
        if (!"customReportQuery".equals(method.elementTextTrim("customFunction"))) {
            throw new CmRequestProcessor.CmFault("cmUnsupportedMethod", "CM-REQ-4001 The custom function \""
                + method.elementTextTrim("customFunction") + "\" is not supported.");
        }
        Element responses = respBody.addElement(QName.get("customResponse", CmRequestProcessor.NS_CM)).addElement("responses");
        Map<String, CmObject> reportsById = new HashMap<String, CmObject>();
        Element steps = ContentManagerStandIn.child(method, "functionSteps");
        for (Object o : steps == null ? new ArrayList<Object>() : steps.elements()) {
            Element step = (Element) o;
            String name = step.attributeValue("name");
            Element searchPathElement = ContentManagerStandIn.child(step, "searchPath");
            String searchPath = searchPathElement == null ? null : searchPathElement.getTextTrim();
            List<CmObject> objects = new ArrayList<CmObject>();
            if ("reportQuery".equals(name)) {
                objects.addAll(store.search(searchPath, account));
                if (!objects.isEmpty()) {
                    reportsById.put(step.attributeValue("id"), objects.get(0));
                }
            } else if ("packageQuery".equals(name)) {
                CmObject pkg = null;
                String source = searchPathElement == null ? null : searchPathElement.attributeValue("source");
                if (source != null && reportsById.containsKey(source)) {
                    pkg = packageOf(reportsById.get(source));
                } else if (searchPath != null && searchPath.length() > 0) {
                    List<CmObject> found = store.search(searchPath, account);
                    pkg = found.isEmpty() ? null : found.get(0);
                }
                if (pkg != null) {
                    objects.add(pkg);
                    for (CmObject c : pkg.getChildren()) {
                        if ("model".equals(c.getClassName()) || "modelView".equals(c.getClassName())) {
                            objects.add(c);
                        }
                    }
                }
            } else if ("accountQuery".equals(name) || "accountQueryCAM".equals(name)) {
                if (account == null) {
                    throw new CmRequestProcessor.CmFault("cmNoRead", "CM-CAM-4005 The account query needs a signed-on user.");
                }
                objects.add(account);
            } else if ("dataSourceSignonQuery".equals(name)) {
                for (CmObject obj : store.search(searchPath, account)) {
                    if ("dataSourceSignon".equals(obj.getClassName())) {
                        objects.add(obj);
                    }
                }
            } else {
                throw new CmRequestProcessor.CmFault("cmUnsupportedMethod", "CM-REQ-4001 The function step \"" + name + "\" is not supported.");
            }
            writeResponse(processor, responses, step, objects, "accountQueryCAM".equals(name));
        }
    }

    private static CmObject packageOf(CmObject obj) {
        for (CmObject p = obj; p != null; p = p.getParent()) {
            if ("package".equals(p.getClassName())) {
                return p;
            }
        }
        return null;
    }

    private static void writeResponse(CmRequestProcessor processor, Element responses, Element step, List<CmObject> objects,
        boolean withCapabilities) {
        Element response = responses.addElement("response");
        response.addAttribute("name", step.attributeValue("name"));
        if (step.attributeValue("id") != null) {
            response.addAttribute("id", step.attributeValue("id"));
        }
        if ("packageQuery".equals(step.attributeValue("name")) && !objects.isEmpty()) {
            response.addAttribute("searchPath", objects.get(0).searchPath());
        }
        StringBuilder sb = new StringBuilder();
        for (CmObject obj : objects) {
            sb.append(obj.id).append('@').append(obj.getText("modificationTime")).append(';');
        }
        String validator = "V" + Integer.toHexString(sb.toString().hashCode());
        Element queryResult = response.addElement("queryResponse").addElement("queryResult");
        if (!validator.equals(step.elementTextTrim("validator"))) {
            Element replies = queryResult.addElement("replies");
            Element reply = replies.addElement("item");
            reply.addAttribute(CmRequestProcessor.XSI_TYPE, "cm:queryReply");
            Element result = reply.addElement("queryResult");
            for (CmObject obj : objects) {
                List<String> properties = new ArrayList<String>(OBJECT_PROPERTIES);
                if ("account".equals(obj.getClassName())) {
                    properties.addAll(Arrays.asList("userName", "productLocale", "contentLocale"));
                }
                Element item = result.addElement("item");
                processor.writeObject(item, obj, properties);
                if ("report".equals(obj.getClassName())) {
                    CmObject pkg = packageOf(obj);
                    CmObject model = pkg == null ? null : child(pkg, "model");
                    if (model != null) {
                        item.addElement("hints").addElement("hint").addElement("metadataModel").setText(model.searchPath());
                    }
                }
                if (withCapabilities) {
                    processor.writeObject(result.addElement("item"), obj, Arrays.asList("searchPath", "userCapabilities"));
                }
            }
        }
        queryResult.addElement("cacheValidator").setText(validator);
    }

    private static CmObject child(CmObject parent, String className) {
        for (CmObject c : parent.getChildren()) {
            if (className.equals(c.getClassName())) {
                return c;
            }
        }
        return null;
    }
}
