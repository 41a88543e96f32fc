/*
 * Runs test classes named in the node's "tests" attribute, calling each one's static no-argument
 * test() method by reflection, and saves one status. Attributes are first read into fields through
 * hasNodeAttribute, then the loop runs: with success "all" the first failure stops it, and with
 * "any" the first success does.
 */
package com.lorsalix.util.xse;

import java.lang.reflect.Method;

import org.w3c.dom.Node;

/**
 * Class: TestDriver
 *
 * Description: XSE class to drive static table tests.
 */
public class TestDriver extends XSEBaseClass {
    private static final String ATTRIB_TESTS = "tests";
    private static final String ATTRIB_SUCCESS = "success";
    private static final String ATTRIB_PREFIX = "prefix";
    private static final String SUCCESS_ANY = "any";
    private static final String SUCCESS_ALL = "all";
    private static final String DEFAULT_SUCCESS = SUCCESS_ALL;
    private static final String DEFAULT_PREFIX = "com.lorsalix.util.test.";
    private static final String TEST_METHOD = "test";

    private String[] tests = null;
    private String success = DEFAULT_SUCCESS;
    private String testPrefix = DEFAULT_PREFIX;

    private String className(String suffix) {
	return testPrefix + suffix;
    }

    public TestDriver(Node node) {
	try {
	    setupAndGo(node);
	}
	catch(Throwable t) {
	    // Reflection failures, such as a missing class or test method, are saved as this
	    // expression's status instead of being thrown from the constructor.
	    saveStatus(t);
	}
    }

    private int setupAndGo(Node node) throws Exception {

	int status = traverseNodeAttributes(node);
	if (status != 0) { return status; }
	if (tests == null) {
	    return missingAttribute(ATTRIB_TESTS);
	}
	if (tests.length == 0) {
	    return saveStatus(STATUS_BAD_ATTRB, "tests cannot be empty");
	}
	boolean needAll;
	if (success.equalsIgnoreCase(SUCCESS_ALL)) {
	    needAll = true;
	} else if (success.equalsIgnoreCase(SUCCESS_ANY)) {
	    needAll = false;
	} else {
	    return saveStatus(STATUS_BAD_ATTRB,
		    "attribute 'success' must have value 'all' or 'any'");
	}
	for (int i = 0; i < tests.length; i++) {
	    String testName = tests[i];
	    // Leading separators give empty names. For example, the tests value ", " splits to [""],
	    // so the run ends with "all tests succeeded" under "all" and "all tests failed" under
	    // "any".
	    if (testName.length() == 0) { continue; }
	    boolean result = doTest(testName);
	    if (!result && needAll) {
		return saveStatus(STATUS_FAILED_OP, testName + " failed");
	    }
	    if (result && !needAll) {
		return saveStatus(saxs_ok, testName + " succeeded");
	    }
	}
	if (needAll)
	    return saveStatus(saxs_ok, "all tests succeeded");
	return saveStatus(STATUS_FAILED_OP, "all tests failed");
    }

    protected int hasNodeAttribute(Node node, String name, String value) {
	if (name.equals(ATTRIB_TESTS)) {
	    // Commas and whitespace runs both separate names, so "A, B  C" gives [A, B, C].
	    tests = value.split("[,\\s]+");
	} else if (name.equals(ATTRIB_SUCCESS)) {
	    success = value;
	} else if (name.equals(ATTRIB_PREFIX)) {
	    testPrefix = value;
	} else {
	    return super.hasNodeAttribute(node, name, value);
	}
	return saxs_ok;
    }

    private boolean doTest(String testName) throws Exception {
	String className = className(testName);
	// With the default prefix, test name "Foo" loads com.lorsalix.util.test.Foo.
	Class cls = Class.forName(className);
	Method method = cls.getMethod(TEST_METHOD, null);
	// The null receiver requires test() to be static. The returned Boolean is unboxed to give the
	// result.
	return (Boolean) method.invoke(null, (Object[]) null);
    }

}
