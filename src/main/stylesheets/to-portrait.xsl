<?xml version="1.0" encoding="utf-8"?>
<!-- Story or breaking-news page: the content of its body, without the breakout blocks. The title
     is shown by the app above the page. setTextSizeAdjust(1..3) is what the story screen calls. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="utf-8" />

    <xsl:template match="/">
        <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1" />
                <script>function setTextSizeAdjust(n) { document.body.style.fontSize = (75 + 25 * n) + '%'; }</script>
            </head>
            <body style="font-family: serif; margin: 8px;">
                <xsl:apply-templates select="//body/node()" />
            </body>
        </html>
    </xsl:template>

    <xsl:template match="*[@class = 'breakout']" />

    <xsl:template match="@* | node()">
        <xsl:copy>
            <xsl:apply-templates select="@* | node()" />
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
