/*
 * Stand-in for the maker's safec library (libsafec64.so). The viewer only loads it ahead of the
 * other native libraries; the stand-ins do not link against it.
 */
int safec_stand_in_loaded(void)
{
	return 1;
}
