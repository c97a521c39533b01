import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite sheet and bitmap font: frames, part sets, collision points and palettes. Fade, tint,
 * layout and scroll state is static and shared by all instances.
 */
public final class SpriteFont implements CharWidths
{
	/**
	 * Negative values turn off the darkening that drawParts applies to decoded frames.
	 */
	public static int fadeLevel		= -1;

	private static int				pixelBuffer[] = new int[ 16 << 10 ];           // 128x128
	private boolean					rawPixels;

	private int						frameCount;
	private byte					frameX[];
	private byte					frameY[];
	public byte				frameWidth[];
	public byte				frameHeight[];
	private byte					partCount[];
	private short					partStart[];
	private short					glyphIndex[];
	private byte					glyphMetrics[];
	private byte					partData[];

	private byte					pointCount[];
	private short					pointStart[];
	private byte					pointData[];

	private int						palettes[][];
	private int						paletteCount;
	public int						paletteIndex;
	private boolean					hasAlpha;

	// fade state
	private static int				clipIndex		= -2;
	private static int				tintColor;
	private static int				renderFlags 	= 0;
	private static int				fadeEnd;
	private static int				fadeStart;
	private static int				fadeDivisor;

	// compression
	private short					encoding;
	private int						indexMask;
	private int						indexShift;
	private byte					pixelCodes[];
	private int						codeOffsets[];

	private Image					images[][];

	private int						formatFlags;
	private boolean					wideRecords;

	public static int				textWidth;
	public static int				lineHeight;
	public static int				blockHeight;
	private static int				lineCount;
	public int						lineSpacing		= 0;
	public int						extraSpacing	= 0;

	private static int				textStart		= -1;
	private static int				textEnd			= -1;
	public static int				defaultCharWidth = 12;
	public static GlyphSet			glyphSet;

	private static int				scrollPos		= -1;
	private static int				scrollLine;
	private static int				scrollLines		= 3;
	public static boolean			clipToScroll;
	public static int				cursorX;
	public static int				cursorY;
	private static String			cachedText;
	private static int				cachedWidth;
	private static SpriteFont		cachedFont;
	private static String			wrappedText;

	// Sets fade state used when images are built; frames up to index get an alpha ramp.
	// @param end Fade end value.
	// @param duration Fade divisor.
	// @param index Last frame index the fade is applied to (-1 for all frames).
	public static void setFade( int color, int end, int duration, int index, int begin )
	{
		fadeStart	= begin;																					// range start value
		fadeEnd		= end;																				// range end value
		fadeDivisor	= duration;	
					
		// -1 affects all frames, and -2 affects none, because frame indices are never negative.
		clipIndex	= index;
		// Neither bit 0 nor bit 1 is set, so buildImages takes the per-row fade branch for frames
		// up to index.
		renderFlags	= 1<<2 | 1<<10;																				// begin tint
	}

	// Sets tint color.
	// @param color Tint color.
	// @param index Last frame index the tint is applied to.
	// @param flags Rendering flags.
	public static void setTint( int color, int index, int flags )
	{
		tintColor   = color;
		clipIndex   = index;
		renderFlags = flags;
	}
	
	// Resets current render state.
	public static void resetRenderState()
	{
		// end fade
		fadeStart 		=  0;																						   // range start value
		fadeEnd			=  0;																				   // range end value
		fadeDivisor		=  0;
		
		// do not render fading parts
		clipIndex		= -2;
		
		// clear tint
		tintColor		=  0;
		renderFlags		=  0;
	}
	
	// Decodes the first frame to the pixel buffer and returns a copy of it.
	// @param frameIndex Not used.
	// @return Decoded pixels.
	public final int [ ] getPixels( int frameIndex )
	{
		int width	= frameWidth[0] & 0xFF;
		int height	= frameHeight[0] & 0xFF;

		int [ ] pixelDest	= new int[ width * height ];
		int [ ] pixelSrc	= decodeFrame( 0 );

		System.arraycopy( pixelSrc, 0, pixelDest, 0, width * height );

		return pixelDest;
	}

	// Loads the font data.
	// @param imageData The source data.
	// @param offset Offset in imageData in bytes.
	// @param paletteId Palette to build images for (negative for all).
	// @param flags Bits specifying given information.
	public final void load( byte [ ] imageData, int offset, int paletteId, int flags  )
	{
		try
		{
			int data[];
			int tmp, itmp;

			Diagnostics.collectGarbage();

			rawPixels = false;

			// raw pixels
			if( ( flags & 2 ) != 0 )
			{
				// With flag 2 a leading byte is consumed; a value of 1 keeps the palettes as
				// packed 16-bit values and builds no images.
				offset++;
				rawPixels = ( ( imageData[ offset - 1 ] & 0xFF ) == 1 );
			}

			// Flags 8 and 32 always force raw palettes.
			if( ( flags & 8 ) != 0 ||
				( flags & 32 ) != 0 )
			{
				rawPixels = true;
			}

			// skip two header bytes
			offset += 2;

			// format flags
			formatFlags = ( imageData[ offset++ ] & 0xFF ) +
						  ( ( imageData[ offset++ ] & 0xFF ) << 8 ) +
						  ( ( imageData[ offset++ ] & 0xFF ) << 16 ) +
						  ( ( imageData[ offset++ ] & 0xFF ) << 24 );

			if( ( flags & 16 ) != 0 )
			{
				formatFlags |= ( 1 << 30 );
			}
			
			if( ( flags & 32 ) != 0 )
			{
				formatFlags |= ( 1 << 26 );
			}
			
			// Selects 6-byte part records with 16-bit offsets instead of 4-byte records.
			wideRecords = ( formatFlags & ( 1 << 10 ) ) != 0;

			if( ( formatFlags & ( 1 << 0 ) ) != 0 )
			{
				frameCount = ( imageData[ offset++ ] & 0xFF ) + ( ( imageData[ offset++ ] & 0xFF ) << 8 );

				if( frameCount <= 0 )
				{
					Diagnostics.collectGarbage();
					return;
				}

				// frame records
				if( frameCount > 0 )
				{
					if( ( formatFlags & ( 1 << 1 ) ) != 0 )
					{
						frameX = new byte[ frameCount ];
						
						// With bit 31, Y is 16 bits, stored low byte first as two entries per
						// frame.
						if( ( formatFlags & ( 1 << 31 ) ) != 0 )
						{
							frameY = new byte[ frameCount << 1 ];
						}
						else
						{
							frameY = new byte[ frameCount ];
						}
					}

					frameWidth	= new byte[ frameCount ];
					frameHeight	= new byte[ frameCount ];

					for( itmp = 0; itmp < frameCount; ++itmp )
					{
						// source position in the image
						if( ( formatFlags & ( 1 << 1 ) ) != 0 )
						{
							frameX[ itmp ] = imageData[ offset++ ];
							
							if( ( formatFlags & ( 1 << 31 ) ) != 0 )
							{
								frameY[ itmp << 1 ] = imageData[ offset++ ];
								frameY[ ( itmp << 1 ) + 1 ] = imageData[ offset++ ];
							}
							else
							{
								frameY[ itmp ] = imageData[ offset++ ];
							}
						}

						frameWidth[ itmp ]  = imageData[ offset++ ];
						frameHeight[ itmp ] = imageData[ offset++ ];
					}
				}
			}

			// parts
			if( ( formatFlags & ( 1 << 8 ) ) != 0 )
			{
				// part records
				if( ( tmp = ( imageData[ offset++ ] & 0xFF ) + ( ( imageData[ offset++ ] & 0xFF ) << 8 ) ) > 0 )
				{
					// Narrow part records are 4 bytes: frame, dx, dy, flags. Wide records are 6
					// bytes: frame, dx low, dx high, dy low, dy high, flags. In flags, bits 0 to 3
					// are the transform, bit 4 marks a nested set, and bits 6 and 7 become frame
					// index bits 8 and 9.
					partData = new byte[ wideRecords ? ( tmp * 6 ) : ( tmp << 2 ) ];
					
					System.arraycopy( imageData, offset, partData, 0, partData.length );
					
					offset += partData.length;
				}

				// glyph records
				if( ( formatFlags & ( 1 << 15 ) ) != 0 )
				{
					// Four bytes per glyph: byte 0 is added to the width, byte 2 is the width and
					// byte 3 is the height.
					tmp = ( short )( ( imageData[ offset++ ] & 0xFF ) + ( ( imageData[ offset++ ] & 0xFF ) << 8 ) );

					glyphMetrics = new byte[ tmp << 2 ];

					for( itmp = 0; itmp < glyphMetrics.length; ++itmp )
					{
						glyphMetrics[ itmp ] = imageData[ offset++ ];
					}
				}

				// set records
				if( ( tmp = ( imageData[ offset++ ] & 0xFF ) + ( ( imageData[ offset++ ] & 0xFF ) << 8 ) ) > 0 )
				{
					partCount	= new byte[ tmp ];
					partStart	= new short[ tmp ];

					itmp		= 0;

					if( ( formatFlags & ( 1 << 15 ) ) != 0 )
					{
						// glyphIndex holds running totals of the per-set increments, starting at
						// 0, so it needs one entry more than there are sets.
						glyphIndex     = new short[ tmp + 1 ];
						glyphIndex[ 0 ] = 0;
					}

					for( int i = 0; i < tmp; ++i )
					{
						partCount[i]	= imageData[ offset++ ];
						partStart[i]	= ( short )( ( imageData[ offset++ ] & 0xFF ) + ( ( imageData[ offset++ ] & 0xFF ) << 8 ) );

						if( ( formatFlags & ( 1 << 15 ) ) != 0 )
						{
							itmp += imageData[ offset++ ];
							glyphIndex[ i + 1 ] = ( short )itmp;
						}
					}
				}
			}

			// collision points
			if( ( formatFlags & ( 1 << 16 ) ) != 0 )
			{
				// point records
				if( ( tmp = ( imageData[ offset++ ] & 0xFF ) + ( ( imageData[ offset++ ] & 0xFF ) << 8 ) ) > 0 )
				{
					// Point records are 5 bytes: index low byte, value, dx, dy, flags. The flags
					// have the same layout as in part records.
					pointData = new byte[ tmp * 5 ];

					System.arraycopy( imageData, offset, pointData, 0, pointData.length );

					offset += pointData.length;
				}

				// point collision sets
				if( ( tmp = ( imageData[ offset++ ] & 0xFF ) + ( ( imageData[ offset++ ] & 0xFF ) << 8 ) ) > 0 )
				{
					pointCount	= new byte[ tmp ];
					pointStart	= new short[ tmp ];

					for( itmp = 0; itmp < tmp; ++itmp )
					{
						pointCount[ itmp ]	 = imageData[ offset++ ];
						pointStart[ itmp ] = ( short )( ( imageData[ offset++ ] & 0xFF ) + ( ( imageData[ offset++ ] & 0xFF ) << 8 ) );
					}
				}
			}

			// is there encoded image resource data?
			if( ( formatFlags & ( 1 << 29 ) ) != 0 )
			{
				// find the image length
				int resLength = ( imageData[ offset++ ] & 0xFF ) + ( ( imageData[ offset++ ] & 0xFF ) << 8 );

				byte[] resData = new byte[ resLength ];

				// copy image data to blob
				System.arraycopy( imageData, offset, resData, 0, resLength );

				offset += resLength;

				// and get palette count
				paletteCount = imageData[ offset++ ] & 0xFF;

				// create images
				images = new Image[ 1 ][ paletteCount ];

				// color count
				int colorCount = imageData[ offset++ ] & 0xFF;

				// zero means 256 colors
				if( colorCount == 0 )
				{
					colorCount = 256;
				}

				// go through all palettes
				for( int p = 0; p < paletteCount; ++p )
				{
					Diagnostics.collectGarbage();

					// palette, 3 bytes per color
					byte[] pal = new byte[ ( colorCount * 3 ) + 4 ];

					System.arraycopy( imageData, offset, pal, 0, ( colorCount * 3 ) + 4 );

					offset += ( colorCount * 3 ) + 4;

					// alpha, 1 byte per color
					byte[] alpha = new byte[ colorCount + 4 ];

					System.arraycopy( imageData, offset, alpha, 0, colorCount + 4 );

					offset += colorCount + 4;

					// patch both into the image data
					System.arraycopy( pal, 0, resData, 41, ( colorCount * 3 ) + 4 );
					System.arraycopy( alpha, 0, resData, 41 + ( ( colorCount * 3 ) + 4 ) + 8, colorCount + 4 );

					// resData is patched in place for each palette, so each image has to be
					// created before the next palette overwrites the patch. Only the requested
					// palette, or all palettes when paletteId is negative, gets a sheet image in row
					// 0.
					if( ( images[ 0 ][ p ] == null ) &&
						( ( paletteId < 0 ) ||
						( paletteId == p ) ) )
					{
						// finally make the image
						images[ 0 ][ p ] = Image.createImage( resData, 0, resData.length );
					}
				}

				// release pixel data
				releasePixelData();

				Diagnostics.collectGarbage();

				return;
			}
			else
			{
				// is there bitmap resource data?
				if( ( formatFlags & ( 1 << 24 ) ) == 0 )
				{
					Diagnostics.collectGarbage();
					return;
				}
			}

			// palette records
			short format						= ( short )( ( imageData[ offset++ ] & 0xFF ) + ( ( imageData[ offset++ ] & 0xFF ) << 8 ) );
			paletteCount						= imageData[ offset++ ] & 0xFF;
			tmp									= imageData[ offset++ ] & 0xFF;
			if( tmp == 0 )  tmp = 256;
			palettes							= new int[ paletteCount ][];

			for( int pel = 0; pel < paletteCount; ++pel )
			{
				data							= new int[ tmp ];
				palettes[pel]					= data;

				// RGBA4444
				if( format == 0x4444 )
				{
					for( itmp = 0; itmp < data.length; ++itmp )
					{
						if( ( ( data[ itmp ] = ( imageData[ offset++ ] & 0xFF ) + ( ( imageData[ offset++ ] & 0xFF ) << 8 ) ) & 0xF000 ) != 0xF000 )
							hasAlpha		= true;

						// Raw fonts keep the packed 16-bit value. Expansion copies each nibble
						// into both halves of its byte: 0xF8A3 becomes 0xFF88AA33.
						if( rawPixels )
						{
							data[ itmp ]	&= 0xFFFF;
						}
						else if( paletteId < 0 )
						{
							// extract 4+4+4+4 => 8+8+8+8
							data[ itmp ]	= ( ( data[ itmp ] & 0xF000 ) << 16 ) |
											  ( ( data[ itmp ] & 0xF000 ) << 12 ) |
											  ( ( data[ itmp ] & 0x0F00 ) << 12 ) |
											  ( ( data[ itmp ] & 0x0F00 ) << 8  ) |
											  ( ( data[ itmp ] & 0x00F0 ) << 8  ) |
											  ( ( data[ itmp ] & 0x00F0 ) << 4  ) |
											  ( ( data[ itmp ] & 0x000F ) << 4  ) |
											  ( ( data[ itmp ] & 0x000F )       );
						}
						else if( pel == paletteId )
						{
							// extract 4+4+4+4 => 8+8+8+8
							data[ itmp ]	= ( ( data[ itmp ] & 0xF000 ) << 16 ) |
											  ( ( data[ itmp ] & 0xF000 ) << 12 ) |
											  ( ( data[ itmp ] & 0x0F00 ) << 12 ) |
											  ( ( data[ itmp ] & 0x0F00 ) << 8  ) |
											  ( ( data[ itmp ] & 0x00F0 ) << 8  ) |
											  ( ( data[ itmp ] & 0x00F0 ) << 4  ) |
											  ( ( data[ itmp ] & 0x000F ) << 4  ) |
											  ( ( data[ itmp ] & 0x000F )       );
						}
						else if( ( flags & 4 ) != 0 )
						{
							// The entry is still read for palettes that are not loaded, so offset
							// stays aligned with the following data even when the palette is
							// dropped.
							data[itmp] &= 0xFFFF;
						}
						else
						{
							// this palette is not going to be loaded
							palettes[pel] = null;
						}
					}
				}
				// RGB565
				else if( format == 0x6505 )
				{
					for( itmp = 0; itmp < data.length; ++itmp )
					{
						// Only the exact value 0xF81F becomes fully transparent. Low bits stay
						// zero after expansion, so 0xFFFF becomes 0xFFF8FCF8.
						data[itmp] = ( imageData[ offset++ ] & 0xFF ) + ( ( imageData[ offset++ ] & 0xFF ) << 8 );

						// alpha
						int alpha = 0xFF000000;

						// magenta
						if( data[itmp] == 0xF81F )
						{
							alpha = 0;
							hasAlpha = true;
						}

						// extract 5+6+5 => 8+8+8
						data[itmp] = alpha   |
									( ( data[itmp] & 0xF800 ) << 8 ) |
									( ( data[itmp] & 0x07E0 ) << 5 ) |
									( ( data[itmp] & 0x001F ) << 3 );
					}
				} 
				// ARGB8888
				else if( format == ( short )0x8888 )
				{
					for( itmp = 0; itmp < data.length; ++itmp )
					{
						// Four bytes, least significant first; any entry that is not fully opaque
						// marks the font as having alpha.
						int value   = ( imageData[ offset++ ] & 0xFF ) + ( ( imageData[ offset++ ] & 0xFF ) << 8 ) + ( ( imageData[ offset++ ] & 0xFF ) << 16 ) + ( ( imageData[ offset++ ] & 0xFF ) << 24 );
						data[itmp]  = value;

						if( ( value & 0xFF000000 ) != 0xFF000000 )
						{
							hasAlpha = true;
						}
					}
				}
				// ARGB1555
				else if( format == 0x5515 )
				{
					for( itmp = 0; itmp < data.length; ++itmp )
					{
						// A clear top bit means a fully transparent entry; a set top bit means
						// fully opaque.
						int value	= ( imageData[ offset++ ] & 0xFF ) + ( ( imageData[ offset++ ] & 0xFF ) << 8 );

						// alpha
						int alpha	= 0xFF000000;

						// transparent
						if( ( value & 0x8000 ) != 0x8000 )
						{
							alpha	= 0;
							hasAlpha = true;
						}
						
						// extract 1+5+5+5 => 8+8+8
						data[itmp]        = alpha |
											( ( value & 0x7C00 ) << 9 ) |
											( ( value & 0x03E0 ) << 6 ) |
											( ( value & 0x001F ) << 3 );
					}
				}
			}

			encoding									= ( short )( ( imageData[ offset++ ] & 0xFF ) + ( ( imageData[ offset++ ] & 0xFF ) << 8 ) );
			// Derives the bit split for packed runs from the colour count in tmp; tmp has to keep
			// the value read at the palette header until here. For 16 colours, tmp 15 gives
			// indexMask 15 and indexShift 4. For 256 colours the shift is 8, so every byte is one
			// pixel.
			if( encoding == 0x64F0 )
			{
				// index bits needed for the color count
				tmp										= tmp - 1;
				indexMask								= 1;
				indexShift								= 0;
				while( tmp != 0 ) {
					tmp >>=1;
					indexMask<<=1;
					indexShift++;
				}
				indexMask--;
			}

			if( frameCount > 0 )
			{
				codeOffsets = new int[ frameCount ];
				itmp		= 0;
				tmp			= offset;

				// The first pass only sums the length-prefixed blocks, using tmp so that offset
				// does not move, so pixelCodes can be allocated once. codeOffsets index into
				// pixelCodes without the 2-byte prefixes.
				for( int i = 0; i < frameCount; ++i )
				{
					int k	= ( short )( ( imageData[ tmp++ ] & 0xFF ) + ( ( imageData[ tmp++ ] & 0xFF ) << 8 ) );

					codeOffsets[ i ] = itmp;
					tmp += k;
					itmp += k;
				}

				pixelCodes									= new byte[ itmp ];

				for( int i = 0; i < frameCount; ++i )
				{
					itmp								= ( short )( ( imageData[ offset++ ] & 0xFF ) + ( ( imageData[ offset++ ] & 0xFF ) << 8 ) );
					System.arraycopy( imageData, offset, pixelCodes, codeOffsets[i], itmp );
					offset								+= itmp;
				}
			}

			// Images are built only for expanded palettes; raw palettes would not be ARGB.
			if( !rawPixels )
			{
				if( pixelBuffer == null )
					pixelBuffer = new int[ 16 << 10 ];

				// negative paletteId means all palettes
				if( paletteId < 0 )
				{
					for( int q = 0; q < paletteCount; q++ )
						buildImages( q, 0, -1, -1 );
				}
				else
				{
					buildImages( paletteId, 0, -1, -1 );
				}

				// Without flag 4, codes and palettes are dropped. decodeFrame then returns null,
				// and drawParts cannot fall back to drawRGB for frames that have no image.
				if( ( flags & 4 ) == 0 )
				{
					releasePixelData();
				}
			}

			Diagnostics.collectGarbage();
		}
		catch( Exception e ) { }
	}

	// Releases pixel arrays.
	private void releasePixelData()
	{
		pixelCodes = null;
		codeOffsets = null;
		palettes = null;

		Diagnostics.collectGarbage();
	}

	// Builds images of all frames for a palette.
	// @param pindex Palette index.
	// @param tmp Not used.
	// @param endframe Not used.
	// @param pointId Not used.
	public final void buildImages( int pindex, int tmp, int endframe, int pointId )
	{
		// anything to load?
		if( frameCount == 0 )
			return;

		// decodeFrame reads palettes[paletteIndex], so paletteIndex is switched for the build and
		// restored at the end.
		if( images == null )
			images = new Image[ paletteCount ][ ];

		// if not yet set palette, create an array
		if( images[ pindex ] == null )
			images[ pindex ] = new Image[ frameCount ];

		// remember current palette
		int currentPaletteIndex = paletteIndex;

		// set palette index
		paletteIndex = pindex;

		Diagnostics.collectGarbage();

		int w, h;
		int pixels[];

		for( int frameIndex = 0; frameIndex <= frameCount - 1; ++frameIndex )
		{
			// image already exists
			if( images[ pindex ][ frameIndex ] != null )
			{
				// Existing images are kept, so rebuilding a palette needs releaseImages first.
				continue;
			}

			w = frameWidth[ frameIndex ] & 0xFF;
			h = frameHeight[ frameIndex ] & 0xFF;

			if( w <= 0 || h <= 0 )
				continue;

			pixels = decodeFrame( frameIndex );

			if( pixels == null )
				continue;

			// tint
			if( frameIndex <= clipIndex || clipIndex == -1 )
			{
				// static
				// full tint
				if( ( renderFlags & ( 1<<0) ) != 0 )
				{
					// Keeps RGB and puts the low byte of tintColor into alpha for every pixel that
					// is not transparent.
					for( int i = 0; i < pixels.length; ++i )
					{
						// not transparent
						if( ( pixels[ i ] & 0xFF000000 ) != 0 )
						{
							// tint color
							pixels[ i ] = ( pixels[ i ] & 0x00FFFFFF ) | ( tintColor << 24 );
						}
					}
				}
				// word tint
				else if( ( renderFlags & ( 1<<1) ) != 0 )
				{
					// The source blue byte becomes the alpha, combined with tintColor's top byte;
					// RGB comes from tintColor's low 24 bits.
					for( int i = 0; i < pixels.length; ++i )
					{
						// not transparent
						int	alpha = pixels[ i ] & 0xFF000000;
						int	color = pixels[ i ] & 0x00FFFFFF;

						if( alpha != 0 )
							pixels[ i ] = tintColor | ( color << 24 );
					}
				}
				// animated
				else
				{
					// animation parameters
					int	fadeAlpha	= fadeStart;

					// This needs a nonzero frame height and fadeDivisor; a zero divisor throws
					// ArithmeticException. For height 16, divisor 32, begin 0 and end 255: alphaStep
					// is 127 and rampRows is 2, so rows 0 to 14 get alpha 0 and row 15 gets 127.
					int	t	= ( h * fadeDivisor );

					int alphaStep = ( ( ( fadeEnd - fadeStart ) << 8 ) / t );														// alpha step per row
					int rampRows = t >> 8;

					int	pixelIndex = 0;

					for( int y = 0; y < h; ++y )
					{
						for( int x = 0; x < w; ++x )
						{
							// for each non-transparent pixel
							// alpha != 0
							if( ( pixels[ pixelIndex ] & 0xFF000000 ) != 0 || fadeAlpha == 0 )
							{
								// set alpha value
								pixels[ pixelIndex ] = ( pixels[ pixelIndex ] & 0x00FFFFFF ) | ( fadeAlpha << 24 );
							}

							pixelIndex++;
						}

						if( y < h - rampRows )
							fadeAlpha = fadeStart;
						else
							fadeAlpha += alphaStep;
					}
				}
			}
			// frames past the clip index are skipped when requested
			else if( ( renderFlags & ( 1 << 10 ) ) != 0 )
			{
				// Bit 10, which setFade sets, builds no image at all for frames past clipIndex.
				continue;
			}

			// Images with every pixel fully opaque are created without alpha processing.
			boolean alpha = false;

			// Alpha;
			for( int pIndex = 0, count = ( w * h ); pIndex < count; pIndex++ )
			{
				if( ( pixels[pIndex] & 0xFF000000 ) != 0xFF000000 )
				{
					alpha = true;
					break;
				}
			}

			// create image from ARGB8888 data
			images[ pindex ][ frameIndex ] = Image.createRGBImage( pixels, w, h, alpha );
		}
		Diagnostics.collectGarbage();

		// restore palette index
		paletteIndex = currentPaletteIndex;

		Diagnostics.collectGarbage();
	}

	// Releases the images of the current palette.
	public final void releaseImages()
	{
		// Frees only the current palette's images; other palettes keep theirs.
		if( images != null && images[ paletteIndex ] != null )
		{
			for( int i = 0; i < frameCount; ++i )
				images[ paletteIndex ][ i ] = null;

			images[paletteIndex] = null;

			Diagnostics.collectGarbage();
		}
	}

	// Releases the font data from memory.
	public final void clear()
	{
		// pixel data
		palettes = null;
		pixelCodes = null;
		codeOffsets = null;
		images = null;

		// frame records
		frameWidth				= null;
		frameHeight				= null;

		// part records
		partCount				= null;
		partStart				= null;
		glyphIndex				= null;
		glyphMetrics			= null;
		partData				= null;

		// point records
		pointCount				= null;
		pointStart				= null;
		pointData				= null;

		Diagnostics.collectGarbage();
	}


	// ### Collision points manipulation ###

	// Get value of a point in a point set.
	// @param pointIndex Index of the point set.
	// @param index Index of the point in the set.
	// @return Value of the point.
	public final int getPointValue		( int pointIndex, int index )	{ return pointData[ ( pointStart[ pointIndex ] + index ) * 5 + 1 ] & 0xFF; }
	// Point count in point set.
	// @param pointIndex Index of the point set.
	// @return Count of points in the set
	public final int getPointCount		( int pointIndex )				{ return pointCount[pointIndex] & 0xFF; }
	// Gets the width of a glyph.
	// @param frameIndex Index of the glyph.
	// @return Width of the glyph.
	public final int getGlyphWidth		( int frameIndex )				{ int glyphIndex4 = glyphIndex[frameIndex] << 2; return glyphMetrics[glyphIndex4+2] & 0xFF; }
	// Gets the line height from the first glyph.
	// @param frameIndex Not used.
	// @return Height of the first glyph.
	public final int getLineHeight		( int frameIndex )				{ int glyphIndex4 = glyphIndex[0] << 2; return glyphMetrics[glyphIndex4+3] & 0xFF; }
	
	// Gets the width of the frame of the first part in a set.
	// @param frameIndex Index of the part set.
	// @param partIndex Not used.
	// @return Width of the frame.
	public final int getPartWidth		( int frameIndex, int partIndex )
	{
		frameIndex = partStart[ frameIndex ] * ( wideRecords ? 6 : 4 );
		return frameWidth[ partData[frameIndex] & 0xFF ] & 0xFF;
	}
	
	// Get flags of a point in point set 3.
	// @param pointIndex Not used.
	// @param index Index of the point in the set.
	// @return Flags of the point.
	public final int getPointFlags		( int pointIndex, int index )
	{
		index= ( pointStart[3] + index ) * 5;
		return ( pointData[ index ] & 0xFF ) | ( ( pointData[index+4] & 0xC0 ) << 2 );
	}
	
	// Draws the part set referenced by a point in a point set.
	// @param graphics Graphics context.
	// @param setIndex Index of the point set.
	// @param pointIndex Index of the point in the set.
	// @param x Position on the screen.
	// @param y Position on the screen.
	// @param flags Transformation flags (0, 0x1, 0x2, 0x3).
	public final void drawPoint( Graphics graphics, int setIndex, int pointIndex, int x, int y, int flags, int partx, int party )
	{
		setIndex = ( pointStart[setIndex] + pointIndex ) * 5;
		// Resolves the point to the 10-bit part-set index it draws.
		pointIndex = ( pointData[setIndex] & 0xFF ) | ( ( pointData[setIndex+4] & 0xC0 ) << 2 );
		// Unflipped, the point's dx and dy are added; flipped, they are subtracted.
		x -= ( flags & 1 ) != 0 ? pointData[setIndex+2] : -pointData[setIndex+2];
		y -= ( flags & 2 ) != 0 ? pointData[setIndex+3] : -pointData[setIndex+3];
		drawParts( graphics, pointIndex, x, y, ( flags ^ pointData[setIndex+4] & 0x0F ), 0, 0 );					
	}
	
	// Draw a set of parts into graphics context.
	// @param graphics Graphics context.
	// @param index Index of the part set.
	// @param x Position of set on screen.
	// @param y Position of set on screen.
	// @param flags Transformation flags (0, 0x1, 0x2, 0x3).
	private void drawParts( Graphics graphics, int index, int x, int y, int flags, int partx, int party )
	{
		int part, offset, drawX, drawY;
		int frameByte, pdTransformFlags, pdFrameIndex;

		for( part=0; part<(partCount[index]&0xFF); ++part )
		{
			// record offset and transform flags
			if( wideRecords )
			{
				offset				= ( partStart[index] + part ) * 6;
				pdTransformFlags	= partData[ offset + 5 ] & 0xFF;
			}
			else
			{
				offset				= ( partStart[index] + part ) << 2;
				pdTransformFlags	= partData[ offset + 3 ] & 0xFF;
			}
			frameByte		= partData[ offset ] & 0xFF;
			// The top two flag bits extend the frame index to 10 bits: frame byte 0x05 with flags
			// 0x40 gives 261.
			pdFrameIndex	= frameByte | ( ( pdTransformFlags & 0xC0 ) << 2 );

			if( wideRecords )
			{
				// 16-bit signed offsets
				drawX = ( partData[ offset + 1 ] & 0xFF ) + ( partData[ offset + 2 ] << 8 );
				drawY = ( partData[ offset + 3 ] & 0xFF ) + ( partData[ offset + 4 ] << 8 );
			}
			else
			{
				// 8-bit signed offsets
				drawX = partData[ offset + 1 ];
				drawY = partData[ offset + 2 ];
			}

			if( (flags&1) != 0 )
				drawX		= x - drawX;
			else
				drawX		= x + drawX;

			if( (flags&2) != 0 )
				drawY		= y - drawY;
			else
				drawY		= y + drawY;

			// nested part set
			if( (pdTransformFlags & (1<<4)) != 0 )
			{
				// Transforms are XORed, so a flipped set inside a flipped parent is drawn
				// unflipped.
				drawParts( graphics, pdFrameIndex, drawX, drawY, flags ^ ( pdTransformFlags & 0x0F ), partx, party );
			}
			else
			{
				// When a part is flipped, the frame's own size is also subtracted so that it
				// mirrors about x. For x 100, dx 10 and width 8, the frame covers 82 to 89 instead
				// of 110 to 117.
				if( (flags & ( 1 << 0 )) != 0 )
					drawX -= frameWidth[pdFrameIndex] & 0xFF;
				if( (flags & ( 1 << 1 )) != 0 )
					drawY -= frameHeight[pdFrameIndex] & 0xFF;
				pdTransformFlags			= flags ^ ( pdTransformFlags & 0x0F );

				if( !Diagnostics.drawingDisabled )
				{
					int image_x=0, image_y=0;
					int w=0, h=0;

					if( (formatFlags & 1)!=0 )
					{
						w = frameWidth[ pdFrameIndex ] & 0xff;
						h = frameHeight[ pdFrameIndex ] & 0xff;
						if( w<= 0 || h<=0)
							continue;
					}

					Image image = null;
					// Bit 24 uses per-frame images of the current palette. Bit 29 uses one sheet
					// image per palette, with the frame cut out at frameX and frameY. Any other
					// format draws nothing.
					if ((formatFlags & (1<<24))!=0)
					{
						if( images!=null && paletteIndex<images.length && images[ paletteIndex ]!=null)
							image = images[ paletteIndex ][ pdFrameIndex ];
					}
					else if ((formatFlags&(1 << 29))==0 || ( image = images[0][paletteIndex] )==null)
					{
						continue;
					}

					if( image == null )
					{
						// Decoding on every draw is skipped when flag 32 at load set bit 26.
						if ((formatFlags & (1 << 26)) == 0)
						{
							int pixels[];

							if ( ( pixels = decodeFrame( pdFrameIndex ) ) != null )
							{
								if ( fadeLevel >= 0 )
								{
									// Each level darkens every channel by 16, clamped at 0; level
									// 3 subtracts 48. The alpha byte is shifted back unchanged.
									int fadeTo = fadeLevel << 4;
									for ( int i = pixels.length - 1; i >= 0; --i )   // full fade
									{
										int pix = pixels[i];

										int a = pix >> 24,
											r = (pix >> 16) & 0xff,
											g = (pix >> 8) & 0xff,
											b = (pix) & 0xff;

										r -= fadeTo;
										g -= fadeTo;
										b -= fadeTo;
										if ( r < 0 ) r = 0;
										if ( g < 0 ) g = 0;
										if ( b < 0 ) b = 0;

										pixels[i] = (a << 24)
											| (r << 16)
											| (g << 8)
											| b;
									}
								}
								graphics.drawRGB( pixels, 0, w, drawX, drawY, w, h, hasAlpha );
							}
						}
					}
					else
					{
						// source position inside the image
						if ( (formatFlags&(1 << 29) )!=0 && (formatFlags&(1 << 1))!=0 )
						{
							image_x=frameX[pdFrameIndex]&0xFF;
							if( (formatFlags&(1<<31))!=0 )
							{
								image_y=frameY[(pdFrameIndex<<1)]&0xFF;
								image_y|=(frameY[((pdFrameIndex<<1)+1)]&0xFF)<<8;
							}
							else
								image_y=frameY[pdFrameIndex]&0xFF;
						}
		
						/// DRAW IMAGE
						if( (pdTransformFlags & ( 1 << 0 )) != 0 )
						{
							// Mirror plus 180 degrees flips vertically; 180 degrees flips both.
							if ( (pdTransformFlags & ( 1 << 1 )) != 0 )
							{
								graphics.drawRegion( image, image_x, image_y, w, h, Sprite.TRANS_ROT180, drawX, drawY, 0 );
							}
							else
							{
								graphics.drawRegion( image, image_x, image_y, w, h, Sprite.TRANS_MIRROR, drawX, drawY, 0 );
							}
						}
						else
						{
							if ( (pdTransformFlags & ( 1 << 1 )) != 0 )
							{
								graphics.drawRegion( image, image_x, image_y, w, h, Sprite.TRANS_MIRROR_ROT180, drawX, drawY, 0 );
							}
							else
							{
								graphics.drawRegion( image, image_x, image_y, w, h, Sprite.TRANS_NONE, drawX, drawY, 0 );
							}
						}
					}
				}
			}
		}
	}

	// Decodes a frame with the current palette into the shared pixel buffer.
	// @param frameIndex Index of the frame.
	// @return Pixel buffer, or null if no pixel data or palette is present.
	private int[] decodeFrame( int frameIndex )
	{
		if ( pixelCodes == null || codeOffsets == null )
		{
			return null;
		}
		
		int frameWidth, frameHeight, count, data;
		int tmp, i, ibuffer;
		int pixelData[], palData[];
		byte pixels[];

		frameWidth						= ( this.frameWidth[frameIndex] & 0xFF );
		frameHeight						= ( this.frameHeight[frameIndex] & 0xFF );

		// The result is the static pixelBuffer shared by every instance, so the next decode
		// overwrites it; callers that keep pixels must copy them, as getPixels does. Width times
		// height must not exceed its 16384 entries.
		pixelData						= pixelBuffer;

		palData                         = palettes[ paletteIndex ];

		if ( palData == null ) return null;

		pixels							= pixelCodes;
		i								= 0;
		ibuffer							= codeOffsets[frameIndex];
		count							= frameWidth * frameHeight;	// remaining pixel count

		if ( encoding == 0x64F0 )    // packed index and repeat count
		{
			while ( i < count )
			{
				// Low indexShift bits are the palette index and the high bits are the repeat count
				// minus one. With 16 colours, byte 0x3A writes colour 10 four times.
				tmp = pixels[ ibuffer++ ] & 0xFF;
				data = palData[ tmp & indexMask ];	// colour value
				tmp = tmp >> indexShift;	// repeat count
				while ( tmp-- >= 0 )
				{
					pixelData[ i++ ] = data;	// set pixel value
				}
			}
		}
		else if ( encoding == 0x27F1 )	// repeat coding
		{
			while ( i < count )
			{
				// Bytes above 127 start a run: (byte - 128) copies of the colour whose index
				// follows, so 0x85 then an index writes 5 pixels. Smaller bytes are a single
				// palette index.
				if ( ( tmp = pixels[ ibuffer++ ] & 0xFF ) > 127 )
				{
					// repeat
					data = palData[ pixels[ ibuffer++ ] & 0xFF ];	// colour value
					tmp -= 128;	// repeat count
					while ( tmp-- > 0 )
					{
						pixelData[ i++ ] = data;	// set pixel value
					}
				}
				else
				{
					// no repeat
					pixelData[ i++ ] = palData[ tmp ];
				}
			}
		}
		else if ( encoding == 0x56F2 )	// escape character coding
		{
			while ( i < count )
			{
				// The meaning is the reverse of 0x27F1: bytes above 127 are followed by (byte -
				// 128) literal indices, and smaller bytes repeat the next index that many times.
				if ( ( tmp = pixels[ ibuffer++ ] & 0xFF ) > 127 )
				{
					// no repeat
					tmp -= 128;	// pixel count
					while ( --tmp >= 0 )
					{
						pixelData[ i++ ] = palData[ pixels[ ibuffer++ ] & 0xFF ];
					}
				}
				else
				{
					// repeat
					data = palData[ pixels[ ibuffer++ ] & 0xFF ];	// colour value
					while ( --tmp >= 0 )
					{
						// set pixel value
						pixelData[ i++ ] = data;
					}
				}
			}
		}
		else if ( encoding == 0x1600 )	// 2 pixels/byte, 4 bits/pixel
		{
			// Packed modes always write whole bytes, so a frame whose pixel count is not a
			// multiple of the pixels per byte writes up to 7 extra entries past count. Rows are
			// not padded; packing runs on across row ends.
			while ( i < count )
			{
				pixelData[ i++ ] = palData[ ( pixels[ ibuffer ] >> 4 ) & 0x0F ];
				pixelData[ i++ ] = palData[ pixels[ ibuffer ] & 0x0F ];
				ibuffer++;
			}
		}
		else if ( encoding == 0x0400 )	// 4 pixels/byte, 2 bits/pixel
		{
			while ( i < count )
			{
				pixelData[ i++ ] = palData[ ( pixels[ ibuffer ] >> 6 ) & 0x03 ];
				pixelData[ i++ ] = palData[ ( pixels[ ibuffer ] >> 4 ) & 0x03 ];
				pixelData[ i++ ] = palData[ ( pixels[ ibuffer ] >> 2 ) & 0x03 ];
				pixelData[ i++ ] = palData[ pixels[ ibuffer ] & 0x03 ];
				ibuffer++;
			}
		}
		else if ( encoding == 0x0200 )	// 8 pixels/byte, 1 bit/pixel
		{
			while ( i < count )
			{
				pixelData[ i++ ] = palData[ ( pixels[ ibuffer ] >> 7 ) & 0x01 ];
				pixelData[ i++ ] = palData[ ( pixels[ ibuffer ] >> 6 ) & 0x01 ];
				pixelData[ i++ ] = palData[ ( pixels[ ibuffer ] >> 5 ) & 0x01 ];
				pixelData[ i++ ] = palData[ ( pixels[ ibuffer ] >> 4 ) & 0x01 ];
				pixelData[ i++ ] = palData[ ( pixels[ ibuffer ] >> 3 ) & 0x01 ];
				pixelData[ i++ ] = palData[ ( pixels[ ibuffer ] >> 2 ) & 0x01 ];
				pixelData[ i++ ] = palData[ ( pixels[ ibuffer ] >> 1 ) & 0x01 ];
				pixelData[ i++ ] = palData[ pixels[ ibuffer ] & 0x01 ];
				ibuffer++;
			}
		}
		else if ( encoding == 0x5602 )	// no compression
		{
			while ( i < count )
			{
				pixelData[ i++ ] = palData[ pixels[ ibuffer++ ] & 0xFF ];	// set pixel values in order
			}
		}
		
		return pixelData;
	}

	
	// Selects palette.
	// @param paletteIndex New active palette index.
	public final void setPaletteIndex( int paletteIndex )
	{
		// Indices at or above paletteCount fall back to 0; negative values are kept.
		this.paletteIndex = paletteIndex; if ( this.paletteIndex >= paletteCount ) this.paletteIndex = 0;
	}


	// Gets width of character.
	// @param char to measure.
	// @return Width of character.
	public final int getCharWidth( char c )
	{
		int glyph = mapChar( c );
		if ( glyph == -1 ) return defaultCharWidth;
		// Advance is the glyph width plus the signed byte 0 of its metrics; characters without a
		// glyph use defaultCharWidth.
		return getGlyphWidth( glyph ) + glyphMetrics[ glyphIndex[ glyph ] << 2 ];
	}


	// Maps a character to a glyph index, -1 if it has no glyph.
	private static int mapChar( char c )
	{
		// Characters above 0xFF without a mapping below return -1; every other result is used
		// directly as a part-set index.
		int i = c;

		if ( i == 0xa1 ) i = 64;
		else if ( i == 286 ) i = 98;
		else if ( i == 304 ) i = 99;
		else if ( i == 350 ) i = 100;
		else if ( i == 260 ) i = 101;
		else if ( i == 262 ) i = 102;
		else if ( i == 280 ) i = 103;
		else if ( i == 321 ) i = 104;
		else if ( i == 323 ) i = 105;
		else if ( i == 346 ) i = 106;
		else if ( i == 377 ) i = 107;
		else if ( i == 379 ) i = 108;
		else if ( i == 176 ) i = 109;
		else if ( i == 186 ) i = 110;
		else if ( i == 170 ) i = 111;
		else if ( i > 0xff ) return -1;
		else if( i >= 0xbf )
		{
			// Lowercase Latin-1 folds onto uppercase: 0xE9 becomes 0xC9 and maps to 75.
			if( (i>=0x00e0) && (i<=0x00ff) )
			{
				i-=0x0020;
			}
			i= 0x41+( i - 0xbf);
		}
		else if ( i > 0x20 )
		{
			// Letters are case-folded: 'a' and 'A' both map to 33.
			if( (i>='a') && (i<='z') )
			{
				i-=0x0020;
			}
			i-=0x0020;
		}

		return i;
	}


	// Measures text into textWidth and lineHeight.
	public final void measureText( String text )
	{
		int i, x, ch, end;

		textWidth=0;
		lineHeight=getLineHeight(0);
		x			= 0;
		i			= textStart>=0?textStart:0;
		end			= textEnd>=0?textEnd:text.length();

		for( ; i < end; ++i )
		{
			if( ( ch = text.charAt( i ) ) == ' ' )
			{
				// A space advances by the width of glyph 0, not through mapChar.
				x += getGlyphWidth( 0 );
			}
			else if( ch == '|' )
			{
				if(x>textWidth) textWidth=x;
				x = 0;
				lineHeight+=lineSpacing+getLineHeight(0);
			}
			else if( ch == '^' )
			{
				// '^' and the character after it are codes and take no width.
				i++;
			}
			else
			{
				x += getCharWidth( ( char )ch );
			}
		}
		if(x>textWidth) textWidth=x;
	}

	public static void startScroll()
	{
		scrollPos=0;
	}
	/**
	 * Instant mode jumps 9 characters; otherwise the position moves one character on every even
	 * frame. Reaching the end marks scrolling as done and selects the last line.
	 */
	public static void advanceScroll(String text, boolean instant)
	{
		if( instant )
			scrollPos+=9;
		else if ((Diagnostics.frameCounter&1)==0)
			scrollPos++;
		if( scrollPos>=text.length() )
		{
			scrollPos=-1;
			scrollLine=lineCount-1;
		}
	}
	public static boolean isScrollDone()
	{
		if( scrollPos==-1 ) return true;
		return false;
	}
	
	// Draws variable-width text.
	// @param graphics Graphics context.
	// @param text Text to draw.
	// @param x Position of text.
	// @param y Position of text.
	// @param flags Drawing flags.
	public final void drawText( Graphics graphics, String text, int x, int y, int flags )
	{
		// Shifts y by the signed byte at partData[2], the Y offset of the first record in narrow
		// layout.
		y -= partData[2];

		// LEFT and TOP need no measuring.
		if( (flags & (Graphics.HCENTER|Graphics.VCENTER|Graphics.RIGHT|Graphics.BOTTOM)) != 0 )  // anchored
		{
			// alignment
			measureText( text );
			if( (flags & Graphics.RIGHT) != 0 )			x -= textWidth;
			else if( (flags & Graphics.HCENTER) != 0 )	x -= (textWidth>>1);
			if( (flags & Graphics.BOTTOM) != 0 )			y -= lineHeight;
			else if( (flags & Graphics.VCENTER) != 0 )	y -= (lineHeight>>1);
		}
		int i, px, py, ch, end, glyphId;
		px= x;
		py= y;
		
		i			= textStart>=0?textStart:0;
		end			= textEnd>=0?textEnd:text.length();
		
		// clip to the scroll position
		if( clipToScroll && scrollPos>=0 )
		{
			end			= end>scrollPos ? scrollPos : end;
		}
			
		for( ; i < end; ++i )
		{
			if( ( ch = text.charAt( i ) ) == ' ' )
			{
				px += getGlyphWidth( 0 );
			}
			else if ( ch == '|' )
			{
				px = x; py += lineSpacing+getLineHeight(0);
			}
			else if ( ch == '^' )
			{
				i++;
				// Bypasses setPaletteIndex, so the digit is not clamped to paletteCount.
				paletteIndex = text.charAt( i ) - '0';
			}
			else
			{
				glyphId = mapChar( ( char )ch );
				if ( glyphId ==  - 1 )
				{
					graphics.setColor( 0xFFFFFFFF );
					// The fallback colour follows paletteIndex 1 to 5, with a default for anything
					// else.
					OutlineRenderer.outlineColor = paletteIndex==1?0xFFEA7620:
								 (paletteIndex==2?0xFFDF2DB6:
								 (paletteIndex==3?0xFF227700:
								 (paletteIndex==4?0xFF330022:
								 (paletteIndex==5?0xFFFF0000:0xFF396C9D))));
					if( glyphSet.enabled )
					{
						// find character integer index
						int	arrayIndex	= -1;
						for( int k = 0 ; k < glyphSet.chars.length; ++k )
						{
							if( glyphSet.chars[ k ] == (char)ch )
							{
								arrayIndex = k;
								break;
							}
						}
						// multiply by size
						arrayIndex		= ( arrayIndex > 0 ) ? arrayIndex * glyphSet.glyphSize : arrayIndex;
										
						// get bitmap data
						try
						{
							// Bits are read lowest first, so bit l is column l. glyphSet.pixels
							// must hold glyphSize squared entries.
							if( arrayIndex >= 0 )
							{
								if( glyphSet.useFilters )
								{
									int pixel=0;
									int color	= graphics.getColor() | 0xFF000000;
									int mask	= 1;
									// for each glyph row do
									for( int bmI=arrayIndex; bmI<arrayIndex+glyphSet.glyphSize; ++bmI )
									{
										int val = glyphSet.byteRows ? glyphSet.byteData[ bmI ] : glyphSet.shortData[ bmI ];
										for( int l=0; l<glyphSet.glyphSize; ++l )
											glyphSet.pixels[ pixel + l ] = ( ( val & ( mask << l ) ) != 0 ) ? color : 0x00000000;
										// advance target
										pixel			+= glyphSet.glyphSize;
									}
									
									int[]	argb		= glyphSet.pixels;
									int		size		= glyphSet.glyphSize;
									int		gradientFlags		= 2;
									int		outlineDirection	= 4;

									if( gradientFlags > 0 )
										ImageFilters.transformPixels( glyphSet.pixels, glyphSet.glyphSize, glyphSet.glyphSize, color, gradientFlags );

									if( outlineDirection > -1 )
									{
										OutlineRenderer.applyOutline( glyphSet.pixels, glyphSet.glyphSize, outlineDirection );
										size = OutlineRenderer.size;
										argb = OutlineRenderer.pixels;
									}
									
									graphics.drawRGB( argb, 0, size, px, py - 2, size, size, true );
								}
								else
								{
									int tpY	= py - 2, tpX = px, val;
									// for each glyph row do
									for( int bmI=arrayIndex; bmI<arrayIndex+glyphSet.glyphSize; ++bmI )
									{
										val = glyphSet.byteRows ? glyphSet.byteData[ bmI ] : glyphSet.shortData[ bmI ];
										// proceed row
										int runWidth = 0, runX=tpX;
										for( int l=0; l<glyphSet.rowBits; ++l )
										{
											if( (val & (1 << l)) == 0 )								// empty cell
											{
												if( runWidth>0 )
													graphics.fillRect( runX, tpY, runWidth, 1 );		// draw filled area
												runWidth= 0;
											}
											else																// filled cell
											{
												// Consecutive set bits are merged into one fillRect
												// per run instead of one call per pixel.
												if( runWidth++ == 0 ) { runX = tpX+l; }				// remember start pos & start counting
												if ( l>= glyphSet.rowBits-1 )							// last cell of the row
													graphics.fillRect( runX, tpY, runWidth, 1 );		// put filled area
											}
										}
										tpY++;
									}
								}
							}
						}
						catch( Exception e ) {}
					}
				}
				else
				{
					drawParts( graphics, glyphId, px, py, 0, 0, 0 );
				}
				px	+= getCharWidth( ( char )ch );

			}
		}
		cursorX=px;
		cursorY=py;
	}


	// Wraps text to width w and draws it line by line; returns the block height.
	// With measure != 0 nothing is drawn.
	public final int drawLines( Graphics graphics, String text, int x, int y, int w, int flags, int measure )
	{
		// A text can have at most 149 '|' breaks.
		int eChar, lines[] = new int[ 150 ], lc = 0, i, yRow;

		eChar = text.length(); yRow = defaultCharWidth + 2;

		// wrap only when the text, width or font changes
		if( cachedText != text || cachedWidth != w || cachedFont != this )
		{
			// The cache is static and keyed by String identity, width and font: an equal but
			// different String is wrapped again.
			cachedText = text; cachedWidth = w; cachedFont = this;
			wrappedText = TextWrapper.wrapText( text, this, w, false, null );
		}

		// line end positions
		eChar				= wrappedText.length();
		for( int k=0; k<eChar; ++k )
		{
			if( wrappedText.charAt( k )=='|' )
				lines[ lc++ ] = k;
		}
		lines[ lc++ ] = eChar;

		lineCount=lc;

		// Rows are defaultCharWidth plus 2 high, not taken from glyph metrics: 3 lines at 12 give
		// 42 minus lineSpacing.
		blockHeight = yRow * lc - lineSpacing;
		
		if( measure==0 )
		{
			// find Y-anchored start position
			if( (flags & Graphics.VCENTER) != 0 )	y -= blockHeight >> 1;
			else if( (flags & Graphics.BOTTOM) != 0 )	y -= blockHeight;
			
			for( i = 0; i < lc; ++i )
			{
				textStart	= i>0?lines[ i - 1 ] + 1:0;
				textEnd		= lines[ i ];
				int line_y	= (y + i * yRow);
				
				// Lines wholly outside y 0 to 320 are not drawn.
				if( line_y+yRow>0 && line_y<320)
				{
					if( clipToScroll)
					{
						if( scrollPos>=textStart && scrollPos<=textEnd )					// enable clipping on current line
							scrollLine=i;
						// Once the scroll line reaches scrollLines, earlier lines are hidden and
						// the rest moved up, so scrollLines plus one lines stay visible.
						if( scrollLine>=scrollLines )
						{
							int startLine = scrollLine-scrollLines;
							if( i<startLine )
								continue;
							line_y -= yRow*startLine;
						}
					}
					// Vertical anchoring is done here, so drawText gets TOP plus the horizontal
					// bits only.
					drawText( graphics, wrappedText, x, line_y, (flags&(Graphics.HCENTER|Graphics.LEFT|Graphics.RIGHT)) | Graphics.TOP );
				}
			}
			// textStart and textEnd also limit measureText and drawText, so they must go back to
			// -1 for whole-string calls.
			textStart = -1;
			textEnd = -1;
		}
		return blockHeight;
	}


	public final void drawTextBox( Graphics graphics, String text, int x, int y, int w, int flags )
	{
		drawLines( graphics, text, x, y, w, flags, 0 );
	}
	
	public final int measureBlock( String text, int w )
	{
		// graphics may be null because measure mode never draws.
		return drawLines( null, text, 0, 0, w, Graphics.TOP|Graphics.LEFT, 1 );
	}
}
