<?xml version="1.0" encoding="utf-8"?>
<!-- The story's breakout blocks (elements of class "breakout"). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="utf-8" />

    <xsl:template match="/">
        <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1" />
            </head>
            <body style="font-family: sans-serif; margin: 8px; background: #EEEEEE;">
                <xsl:copy-of select="//*[@class = 'breakout']" />
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
