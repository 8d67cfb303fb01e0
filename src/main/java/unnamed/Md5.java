/*
 * Computes the MD5 digest of a string as 32 lowercase hex characters. md5 packs the characters
 * into little-endian words with padding and bit length, then runs four 16-step rounds over each
 * 64-byte block; roundF to roundI supply each round's boolean function to rotateRound, which
 * performs the step common to all rounds, and wordToHex renders the final words.
 */
package unnamed;

public final class Md5 {
    private String hexChars = "0123456789abcdef";

    // 32-bit addition: low 31 bits added, sign bits xored back in
    private static int add32(int a, int b) {
        int a1=a&0x7fffffff;
        int b1=b&0x7fffffff;
        int c=a&0x80000000;
        int d=b&0x80000000;
        // Two 31-bit parts sum to at most 0xFFFFFFFE, and xoring the carry in bit 31 with both
        // sign bits matches wrapping 32-bit addition: 0x80000000 plus 0x80000000 gives 0, and
        // 0x7FFFFFFF plus 1 gives 0x80000000.
        int e=a1+b1;
        return e^c^d;
    }
    private int rotateRound(int q, int a, int b, int x, int s, int t) {
        // Returns b + rotl(a + q + x + t, s), where q is the round function result, x the message
        // word and t the step constant.
        int sum = add32(add32(a, q), add32(x, t));
        // The unsigned right shift moves the top s bits to the bottom, so together with sum << s
        // it rotates left.
        return add32(sum >>> (32 - s) | sum << s, b);
    }

    private int roundF(int a,int b,int c,int d,int x,int s,int ac){
        // Takes bits of c where b is set and of d where it is clear.
        return rotateRound(~b & d | b & c,a,b,x,s,ac);
    }
    private int roundG(int a,int b,int c,int d,int x,int s,int ac){
        // Takes bits of b where d is set and of c where it is clear.
        return rotateRound(~d & c | b & d,a,b,x,s,ac);
    }
    private int roundH(int a,int b,int c,int d,int x,int s,int ac){
        return rotateRound(b ^ c ^ d,a,b,x,s,ac);
    }
    private int roundI(int a,int b,int c,int d,int x,int s,int ac){
        return rotateRound(c ^ (~d | b),a,b,x,s,ac);
    }

    /**
     * Emits bytes from least to most significant, each as high then low nibble, so 0x12345678
     * becomes "78563412".
     */
    private String wordToHex(int wordIndex){
        String hex="";
        for(int i=0;i<=3;i++) {
            // Shift binds looser than addition, so the high nibble comes from a shift of (i<<3)+4
            // bits.
            hex = hex + hexChars.charAt((wordIndex >> (i<<3) + 4) & 0xF) + hexChars.charAt((wordIndex >> (i<<3)) & 0xF);
        }
        return hex;
    }



    public final String md5(String string) {
        // Blocks of 64 bytes needed for the text, the 0x80 marker and the 8-byte length: 3
        // characters give 1 block, 56 give 2.
        int l1 = ((string.length() + 8) >> 6) + 1;
        int[] x = new int[l1 << 4];
        for (int i = 0; i < l1 << 4; i++) {
            x[i] = 0;
        }
        int j;
        for (j = 0; j < string.length(); j++) {
            // Each char fills one byte, low byte first: j>>2 picks the word and (j%4)*8 the bit
            // position.
            x[j >> 2] |= string.charAt(j) << ((j % 4) << 3);
        }
        // j now equals the length, so the marker lands in the byte right after the text.
        x[j >> 2] |= 128 << ((j % 4) << 3);
        // The bit length fills the second-to-last word; the last, high word stays 0.
        x[(l1 << 4) - 2] = string.length() << 3;
        int a =  1732584193;
        int b = -271733879;
        int c = -1732584194;
        int d =  271733878;
        int olda;
        int oldb;
        int oldc;
        int oldd;
        for (int k= 0; k < x.length; k += 16){
                olda = a;
                oldb = b;
                oldc = c;
                oldd = d;
                a = roundF(a, b, c, d, x[k + 0], 7, -680876936);
                d = roundF(d, a, b, c, x[k + 1], 12, -389564586);
                c = roundF(c, d, a, b, x[k + 2], 17, 606105819);
                b = roundF(b, c, d, a, x[k + 3], 22, -1044525330);
                a = roundF(a, b, c, d, x[k + 4], 7, -176418897);
                d = roundF(d, a, b, c, x[k + 5], 12, 1200080426);
                c = roundF(c, d, a, b, x[k + 6], 17, -1473231341);
                b = roundF(b, c, d, a, x[k + 7], 22, -45705983);
                a = roundF(a, b, c, d, x[k + 8], 7, 1770035416);
                d = roundF(d, a, b, c, x[k + 9], 12, -1958414417);
                c = roundF(c, d, a, b, x[k + 10], 17, -42063);
                b = roundF(b, c, d, a, x[k + 11], 22, -1990404162);
                a = roundF(a, b, c, d, x[k + 12], 7, 1804603682);
                d = roundF(d, a, b, c, x[k + 13], 12, -40341101);
                c = roundF(c, d, a, b, x[k + 14], 17, -1502002290);
                b = roundF(b, c, d, a, x[k + 15], 22, 1236535329);

                a = roundG(a, b, c, d, x[k + 1], 5, -165796510);
                d = roundG(d, a, b, c, x[k + 6], 9, -1069501632);
                c = roundG(c, d, a, b, x[k + 11], 14, 643717713);
                b = roundG(b, c, d, a, x[k + 0], 20, -373897302);
                a = roundG(a, b, c, d, x[k + 5], 5, -701558691);
                d = roundG(d, a, b, c, x[k + 10], 9, 38016083);
                c = roundG(c, d, a, b, x[k + 15], 14, -660478335);
                b = roundG(b, c, d, a, x[k + 4], 20, -405537848);
                a = roundG(a, b, c, d, x[k + 9], 5, 568446438);
                d = roundG(d, a, b, c, x[k + 14], 9, -1019803690);
                c = roundG(c, d, a, b, x[k + 3], 14, -187363961);
                b = roundG(b, c, d, a, x[k + 8], 20, 1163531501);
                a = roundG(a, b, c, d, x[k + 13], 5, -1444681467);
                d = roundG(d, a, b, c, x[k + 2], 9, -51403784);
                c = roundG(c, d, a, b, x[k + 7], 14, 1735328473);
                b = roundG(b, c, d, a, x[k + 12], 20, -1926607734);

                a = roundH(a, b, c, d, x[k + 5], 4, -378558);
                d = roundH(d, a, b, c, x[k + 8], 11, -2022574463);
                c = roundH(c, d, a, b, x[k + 11], 16, 1839030562);
                b = roundH(b, c, d, a, x[k + 14], 23, -35309556);
                a = roundH(a, b, c, d, x[k + 1], 4, -1530992060);
                d = roundH(d, a, b, c, x[k + 4], 11, 1272893353);
                c = roundH(c, d, a, b, x[k + 7], 16, -155497632);
                b = roundH(b, c, d, a, x[k + 10], 23, -1094730640);
                a = roundH(a, b, c, d, x[k + 13], 4, 681279174);
                d = roundH(d, a, b, c, x[k + 0], 11, -358537222);
                c = roundH(c, d, a, b, x[k + 3], 16, -722521979);
                b = roundH(b, c, d, a, x[k + 6], 23, 76029189);
                a = roundH(a, b, c, d, x[k + 9], 4, -640364487);
                d = roundH(d, a, b, c, x[k + 12], 11, -421815835);
                c = roundH(c, d, a, b, x[k + 15], 16, 530742520);
                b = roundH(b, c, d, a, x[k + 2], 23, -995338651);

                a = roundI(a, b, c, d, x[k + 0], 6, -198630844);
                d = roundI(d, a, b, c, x[k + 7], 10, 1126891415);
                c = roundI(c, d, a, b, x[k + 14], 15, -1416354905);
                b = roundI(b, c, d, a, x[k + 5], 21, -57434055);
                a = roundI(a, b, c, d, x[k + 12], 6, 1700485571);
                d = roundI(d, a, b, c, x[k + 3], 10, -1894986606);
                c = roundI(c, d, a, b, x[k + 10], 15, -1051523);
                b = roundI(b, c, d, a, x[k + 1], 21, -2054922799);
                a = roundI(a, b, c, d, x[k + 8], 6, 1873313359);
                d = roundI(d, a, b, c, x[k + 15], 10, -30611744);
                c = roundI(c, d, a, b, x[k + 6], 15, -1560198380);
                b = roundI(b, c, d, a, x[k + 13], 21, 1309151649);
                a = roundI(a, b, c, d, x[k + 4], 6, -145523070);
                d = roundI(d, a, b, c, x[k + 11], 10, -1120210379);
                c = roundI(c, d, a, b, x[k + 2], 15, 718787259);
                b = roundI(b, c, d, a, x[k + 9], 21, -343485551);

                // Adding the block's starting values gives the chaining state for the next block.
                a = add32(a, olda);
                b = add32(b, oldb);
                c = add32(c, oldc);
                d = add32(d, oldd);

        }
        // Words go out in order a, b, c, d, each little-endian.
        return wordToHex(a) + wordToHex(b) + wordToHex(c) + wordToHex(d);
    }
}
