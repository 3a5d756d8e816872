/*
 * Parses one DER element into a DecASN1Value tree. When a schema name is given, it walks that
 * schema's Field tree alongside the parsed tree and stamps each node with a field name and, for a
 * CHOICE, the alternative taken. Schemas are built once in SCHEMAS. locate resolves a path over
 * those names and keeps all its matches, so later calls with a null path step through them. The
 * getters read whichever node the cursor is on. A getter given a path therefore also moves the
 * cursor for later getters called without one.
 */
package com.norvolix.pki.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes DER data and names its elements by a schema, so that fields can be reached by path.
 * Paths are absolute ("/certificateInfo/version") or relative to the cursor ("p", "../q"); an
 * empty segment searches at any depth below ("///validity"), and "name.alt" names the chosen
 * alternative of a CHOICE ("notAfter.utcTime"). locate and the getters move the cursor.
 */
public class ASN1DecodeUtil {
    /**
     * PLAIN matches by tag and names its children by its parts in order. SEQOF applies its one
     * part to every child. CHOICE takes the first alternative whose tag matches. EXPLICIT matches
     * the tag 0xa0|n and names the single child inside it.
     */
    private static final int PLAIN = 0, SEQOF = 1, CHOICE = 2, EXPLICIT = 3;
    private static final int ANY = -1;
    /**
     * Extension is put first because Certificate reads it back through SCHEMAS.get while being
     * built; in the other order that lookup gives null.
     */
    private static final Map SCHEMAS = new HashMap();

    static {
        // algId and time are shared by several schemas. named makes a copy for each use, and opt
        // is only ever applied to such copies or to new Fields, because opt changes the Field it
        // is given.
        Field algId = f("", 0x30, f("algorithm", 0x06), opt(f("parameters", ANY)));
        // The node keeps the CHOICE's name and records the alternative as alt, so
        // "notAfter.utcTime" matches only when that time is encoded as UTCTime (0x17).
        Field time = choice(f("utcTime", 0x17), f("generalizedTime", 0x18));
        SCHEMAS.put("Extension", f(null, 0x30, f("extnId", 0x06), opt(f("critical", 0x01)),
                f("extnValue", 0x04)));
        // The version INTEGER sits inside an optional [0], and extensions sit inside an optional
        // [3]. A SEQUENCE right after the key algorithm OID is taken as x957DSA and must then hold
        // exactly three INTEGERs; an element with any other tag falls to parameters.
        SCHEMAS.put("Certificate", f(null, 0x30,
                f("certificateInfo", 0x30,
                        opt(explicit(0, f("version", 0x02))),
                        f("serialNumber", 0x02),
                        named("signature", algId),
                        f("issuer", 0x30),
                        f("validity", 0x30, named("notBefore", time), named("notAfter", time)),
                        f("subject", 0x30),
                        f("subjectPublicKeyInfo", 0x30,
                                f("algorithm", 0x30, f("algorithm", 0x06),
                                        opt(f("x957DSA", 0x30, f("p", 0x02), f("q", 0x02), f("g", 0x02))),
                                        opt(f("parameters", ANY))),
                                f("subjectPublicKey", 0x03)),
                        opt(f("issuerUniqueID", 0x81)),
                        opt(f("subjectUniqueID", 0x82)),
                        opt(explicit(3, seqOf("extensions",
                                named("Extension", (Field) SCHEMAS.get("Extension")))))),
                named("signatureAlgorithm", algId),
                f("signature", 0x03)));
        // In a CRL the version is a bare optional INTEGER, not wrapped. CRLEntry has no parts, so
        // the fields inside each entry stay unnamed and are reached only through the entry.
        SCHEMAS.put("CRL", f(null, 0x30,
                f("CRLInfo", 0x30,
                        opt(f("version", 0x02)),
                        named("signature", algId),
                        f("issuer", 0x30),
                        named("thisUpdate", time),
                        opt(named("nextUpdate", time)),
                        opt(seqOf("revokedCertificates", f("CRLEntry", 0x30))),
                        opt(explicit(0, f("crlExtensions", 0x30)))),
                named("signatureAlgorithm", algId),
                f("signature", 0x03)));
        // These schemas decode the contents of single extensions or keys rather than whole
        // certificates.
        SCHEMAS.put("KeyUsage", f(null, 0x03));
        SCHEMAS.put("BasicConstraintsSyntax", f(null, 0x30, opt(f("CA", 0x01)),
                opt(f("pathLnConstraint", 0x02))));
        SCHEMAS.put("GeneralNames", seqOf(null, f("GeneralName", ANY)));
        SCHEMAS.put("RSAPublicKey", f(null, 0x30, f("modulus", 0x02), f("publicExponent", 0x02)));
    }

    /**
     * root is fixed for the object's life. cursor, matches and matchIndex change with every
     * locate, and matches keeps the result of the last successful lookup.
     */
    private final DecASN1Value root;
    private DecASN1Value cursor;
    private List matches = new ArrayList();
    private int matchIndex = 0;

    public ASN1DecodeUtil(String schema, byte[] data) throws DecodeException {
        if (data == null) {
            throw new DecodeException("No ASN.1 data.");
        }
        root = new DecASN1Value(data, 0, data.length, null);
        // Rejects input whose root element does not end exactly where data ends, that is, input
        // with trailing bytes.
        if (root.valueStart + root.len != data.length) {
            throw new DecodeException("Data after the ASN.1 element.");
        }
        if (schema != null) {
            Field field = (Field) SCHEMAS.get(schema);
            if (field == null) {
                throw new DecodeException("No such ASN.1 schema: " + schema);
            }
            // The root's tag must fit the schema before naming starts. assign throws on a missing
            // required field, an unexpected element or a CHOICE with no matching alternative, so a
            // constructed object always has its whole schema applied. With a null schema no node
            // gets a name, and only "/" and ".." paths resolve.
            if (!matches(field, root)) {
                throw new DecodeException("Incorrect ASN.1 data tag.");
            }
            assign(root, field);
        }
        cursor = root;
    }

    /**
     * Puts the cursor on the first element the path names and returns how many it names; a null
     * path moves the cursor to the next of those.
     */
    public int locate(String path) {
        if (path == null) {
            // Returns how many matches remain, counting the new cursor. With three matches,
            // locate(path) returns 3, then each locate(null) returns 2, 1 and 0; on 0 the cursor
            // stays on the third match.
            if (matchIndex + 1 >= matches.size()) {
                return 0;
            }
            cursor = (DecASN1Value) matches.get(++matchIndex);
            return matches.size() - matchIndex;
        }
        List found = resolve(path);
        // A path that finds nothing leaves the cursor and the earlier matches as they were, so
        // later relative paths still start from the old cursor.
        if (!found.isEmpty()) {
            matches = found;
            matchIndex = 0;
            cursor = (DecASN1Value) found.get(0);
        }
        return found.size();
    }

    public byte[] getV() {
        return cursor.getV();
    }

    public byte[] getV(String path) {
        return locate(path) == 0 ? null : cursor.getV();
    }

    public byte[] getTLV() {
        return cursor.getTLV();
    }

    /**
     * The value is read as two's complement, so 02 01 FF gives -1 while 02 02 00 FF gives 255.
     * longValue keeps only the low 64 bits, so integers wider than 8 bytes wrap.
     */
    public long getI() throws DecodeException {
        if (cursor.tag != 0x02 || cursor.len == 0) {
            throw new DecodeException("Not an INTEGER.");
        }
        return new BigInteger(cursor.getV()).longValue();
    }

    public long getI(String path) throws DecodeException {
        if (path != null && locate(path) == 0) {
            throw new DecodeException("Cannot find " + path);
        }
        return getI();
    }

    public Oid getOID(String path) throws DecodeException {
        // A null path goes through locate(null) and so steps to the next match; getI(null) instead
        // reads the cursor where it is.
        if (locate(path) == 0 || cursor.tag != 0x06) {
            throw new DecodeException("Cannot find OID " + path);
        }
        return new Oid(cursor.getV());
    }

    public DecASN1Value getR() {
        return root;
    }

    private List resolve(String path) {
        List set = new ArrayList();
        // The path "/" alone returns just the root, and an empty relative path returns just the
        // cursor.
        set.add(path.startsWith("/") ? root : cursor);
        String rest = path.startsWith("/") ? path.substring(1) : path;
        if (rest.length() == 0) {
            return set;
        }
        boolean deep = false;
        // The -1 limit keeps empty segments. "///validity" leaves "", "" and "validity", so the
        // empty segments set deep and validity is searched at every depth under the root. A
        // trailing slash sets deep, but no segment follows to use it.
        String[] segments = rest.split("/", -1);
        for (int s = 0; s < segments.length; s++) {
            String seg = segments[s];
            if (seg.length() == 0) {
                deep = true;
                continue;
            }
            List next = new ArrayList();
            for (int i = 0; i < set.size(); i++) {
                DecASN1Value v = (DecASN1Value) set.get(i);
                // The root has no parent, so ".." from it yields nothing. Two nodes with one
                // parent each add that parent, and the set is not deduplicated.
                if (seg.equals("..")) {
                    if (v.parent != null) {
                        next.add(v.parent);
                    }
                } else {
                    collect(v, seg, deep, next);
                }
            }
            set = next;
            deep = false;
        }
        return set;
    }

    /**
     * Visits children in order and each child before its descendants, so matches come in document
     * order. A node with no name never matches, since name.equals(null) is false.
     */
    private static void collect(DecASN1Value v, String seg, boolean deep, List out) {
        int dot = seg.indexOf('.');
        String name = dot < 0 ? seg : seg.substring(0, dot);
        String alt = dot < 0 ? null : seg.substring(dot + 1);
        for (int i = 0; i < v.children.size(); i++) {
            DecASN1Value c = (DecASN1Value) v.children.get(i);
            if (name.equals(c.name) && (alt == null || alt.equals(c.alt))) {
                out.add(c);
            }
            if (deep) {
                collect(c, seg, true, out);
            }
        }
    }

    private static void assign(DecASN1Value v, Field field) throws DecodeException {
        v.name = field.name;
        // The CHOICE node keeps the name the schema gave the CHOICE and stores the alternative's
        // name in alt; the alternative's parts then name its children.
        if (field.kind == CHOICE) {
            for (int i = 0; i < field.parts.length; i++) {
                if (matches(field.parts[i], v)) {
                    v.alt = field.parts[i].name;
                    assignParts(v, field.parts[i]);
                    return;
                }
            }
            throw new DecodeException("No CHOICE alternative for " + field.name);
        }
        assignParts(v, field);
    }

    private static void assignParts(DecASN1Value v, Field field) throws DecodeException {
        List children = v.children;
        if (field.kind == SEQOF) {
            for (int i = 0; i < children.size(); i++) {
                assign((DecASN1Value) children.get(i), field.parts[0]);
            }
            return;
        }
        // Matching is greedy and in order. For each child, optional parts whose tags do not match
        // are skipped, and the first part that matches takes the child. So an optional part with
        // the same tag as the next required part always wins the element.
        int p = 0;
        for (int i = 0; i < children.size(); i++) {
            DecASN1Value c = (DecASN1Value) children.get(i);
            while (p < field.parts.length && !matches(field.parts[p], c)) {
                if (!field.parts[p].optional) {
                    throw new DecodeException("Missing ASN.1 field " + field.parts[p].name);
                }
                p++;
            }
            // A field declared without parts stops at its first child and leaves every child
            // unnamed; this is how issuer, subject and CRLEntry accept any content.
            if (p == field.parts.length) {
                if (field.parts.length == 0) {
                    return;
                }
                throw new DecodeException("Unexpected ASN.1 element in " + field.name);
            }
            Field part = field.parts[p++];
            if (part.kind == EXPLICIT) {
                if (c.children.size() != 1) {
                    throw new DecodeException("Bad explicit tag for " + part.name);
                }
                // The tag's only child takes the wrapper's place under the field's name.
                DecASN1Value inner = (DecASN1Value) c.children.get(0);
                // The wrapper node is swapped out of children for its only child, whose parent
                // becomes v. Paths therefore never see the [n] wrapper: "/certificateInfo/version"
                // reaches the INTEGER directly.
                inner.parent = v;
                children.set(i, inner);
                c = inner;
                part = part.parts[0];
            }
            assign(c, part);
        }
        // Any required part left over after the last child, such as a missing signature, is an
        // error.
        for (; p < field.parts.length; p++) {
            if (!field.parts[p].optional) {
                throw new DecodeException("Missing ASN.1 field " + field.parts[p].name);
            }
        }
    }

    private static boolean matches(Field field, DecASN1Value v) {
        if (field.kind == CHOICE) {
            for (int i = 0; i < field.parts.length; i++) {
                if (matches(field.parts[i], v)) {
                    return true;
                }
            }
            return false;
        }
        // Tags are compared whole, so a field's tag must include the class and constructed bits,
        // as 0xa0|n does for explicit tags.
        return field.tag == ANY || field.tag == v.tag;
    }

    private static Field f(String name, int tag, Field... parts) {
        return new Field(name, PLAIN, tag, parts);
    }

    private static Field seqOf(String name, Field element) {
        return new Field(name, SEQOF, 0x30, new Field[] {element});
    }

    private static Field choice(Field... alternatives) {
        return new Field(null, CHOICE, ANY, alternatives);
    }

    private static Field explicit(int number, Field inner) {
        // The context-specific constructed tag: explicit(3, ...) matches 0xa3. The wrapper takes
        // the inner field's name.
        return new Field(inner.name, EXPLICIT, 0xa0 | number, new Field[] {inner});
    }

    private static Field named(String name, Field field) {
        // Makes a copy with the same kind, tag and parts but without the optional flag. That is
        // why optional named fields are written opt(named(...)) rather than named(..., opt(...)).
        return new Field(name, field.kind, field.tag, field.parts);
    }

    private static Field opt(Field field) {
        // Sets the flag on the very Field passed in and returns it, so wrapping a shared Field
        // would make it optional everywhere it is used.
        field.optional = true;
        return field;
    }

    /**
     * One element of a schema: its name, its tag (ANY matches every tag) and its parts.
     */
    private static class Field {
        final String name;
        final int kind;
        final int tag;
        final Field[] parts;
        /**
         * Set only by opt after construction; checked by assignParts when a part is skipped or
         * left at the end.
         */
        boolean optional;

        Field(String name, int kind, int tag, Field[] parts) {
            this.name = name;
            this.kind = kind;
            this.tag = tag;
            this.parts = parts;
        }
    }
}
