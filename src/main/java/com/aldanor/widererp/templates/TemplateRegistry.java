package com.aldanor.widererp.templates;

import java.util.LinkedHashMap;
import java.util.Map;

public class TemplateRegistry {

    private static final Map<String, PrintTemplate> billTemplates = new LinkedHashMap<>();

    static {
        // Register available bill templates
        // Adding the standard template as default
        billTemplates.put("BILL_STD", new BillTemplateStandard());
    }

    /**
     * A null id returns null rather than being looked up.
     */
    public static PrintTemplate getBillTemplate(String templateId) {
        if (templateId == null) {
            return null;
        }
        return billTemplates.get(templateId);
    }

    public static PrintTemplate getDefaultBillTemplate() {
        if (billTemplates.isEmpty()) {
            return null;
        }
        // Templates keep their registration order, so this is BILL_STD, registered first.
        return billTemplates.values().iterator().next();
    }

    /**
     * An existing id is replaced.
     */
    public static void register(String id, PrintTemplate template) {
        billTemplates.put(id, template);
    }
}
