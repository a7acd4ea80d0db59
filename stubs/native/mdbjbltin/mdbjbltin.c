/*
 * Stands in for the merge database libraries of the Merger ("mdbjbltin", with "mdb", "CDLShared"
 * and "UTF8FSShared"; System.loadLibrary in com.ralletor.bg.core.server.merger.MRG_TMDB), which
 * are not in the tree. A merge database holds the boxes (exposures) added to it and places them
 * for real onto films of the database's width and height: first-fit decreasing-height shelves,
 * boxes ordered by priority (immediate, high, low) and then by height, each box surrounded by its
 * gap, the film by its margin, a box turned (90) where turning is allowed and it then fits better.
 * A film is given back only when its boxes fill at least the minimum fill percentage of it, or
 * when it holds a box of immediate priority; its boxes then leave the database, the others wait.
 * nMerge's layout is the one MRG_TMDB documents: number of films, then per film the number of
 * boxes and a quadruplet per box (vpos, hpos, rot, box id).
 *
 * Built by stubs/native/build.sh into target/native/libmdbjbltin.so; the other three names are
 * empty libraries beside it.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MDB(name) Java_com_ralletor_bg_core_server_merger_MRG_1TMDB_##name
#define MAXDB 64

typedef struct { int id, v, h, turn, gap, prio, placed; } Box;
typedef struct { int used, height, width, margin, minfill, n, cap, nextid; Box *boxes; } Db;

static Db dbs[MAXDB];

static Db *get(int handle)
{
  return (handle >= 0 && handle < MAXDB && dbs[handle].used) ? &dbs[handle] : NULL;
}

JNIEXPORT jint JNICALL MDB(nCreateDummyMDB)(JNIEnv *env, jobject self, jstring file,
    jint vdim, jint width, jint margin, jint minfill)
{
  int i;
  if (width <= 2 * margin) return -2;
  for (i = 0; i < MAXDB && dbs[i].used; i++) ;
  if (i == MAXDB) return -1;
  memset(&dbs[i], 0, sizeof(Db));
  dbs[i].used = 1;
  dbs[i].height = vdim;
  dbs[i].width = width;
  dbs[i].margin = margin;
  dbs[i].minfill = minfill;
  if (file != NULL) {
    /* the database's file: its settings, removed by MRG_TMDB.Free */
    const char *name = (*env)->GetStringUTFChars(env, file, NULL);
    FILE *f = fopen(name, "w");
    if (f != NULL) {
      fprintf(f, "mdb width=%d height=%d margin=%d minfill=%d\n", width, vdim, margin, minfill);
      fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, file, name);
  }
  return i;
}

JNIEXPORT jint JNICALL MDB(nAddBB)(JNIEnv *env, jobject self, jint handle, jint vsize,
    jint hsize, jint turn, jint gap, jint prio)
{
  Db *db = get(handle);
  Box *b;
  if (db == NULL) return -1;
  if (vsize <= 0 || hsize <= 0 || gap < 0) return -2;
  if (db->n == db->cap) {
    int cap = db->cap ? 2 * db->cap : 16;
    Box *nb = realloc(db->boxes, cap * sizeof(Box));
    if (nb == NULL) return -3;
    db->boxes = nb;
    db->cap = cap;
  }
  b = &db->boxes[db->n++];
  b->id = ++db->nextid; /* ids start at 1: MRG_TMDBMergeAlgorithme keeps 0 for boxes not added */
  b->v = vsize;
  b->h = hsize;
  b->turn = turn != 0;
  b->gap = gap;
  b->prio = prio;
  b->placed = 0;
  return b->id;
}

/* the room a box takes on a film, with its gap all round, turned or not */
static int wide(const Box *b, int rot) { return (rot ? b->v : b->h) + 2 * b->gap; }
static int tall(const Box *b, int rot) { return (rot ? b->h : b->v) + 2 * b->gap; }

/* the height a box needs at least: turned when that is lower and still fits the width */
static int lowest(const Db *db, const Box *b)
{
  int room = db->width - 2 * db->margin;
  int t = wide(b, 0) <= room ? tall(b, 0) : -1;
  if (b->turn && wide(b, 1) <= room && (t < 0 || tall(b, 1) < t)) t = tall(b, 1);
  return t;
}

/* orders indexes of boxes: priority first, then the higher box, then the one added first */
static int order(const void *x, const void *y, void *arg)
{
  const Db *db = arg;
  const Box *a = &db->boxes[*(const int *) x], *b = &db->boxes[*(const int *) y];
  if (a->prio != b->prio) return b->prio - a->prio;
  if (lowest(db, a) != lowest(db, b)) return lowest(db, b) - lowest(db, a);
  return a->id - b->id;
}

typedef struct { int y, height, used; } Shelf;
typedef struct { int box, vpos, hpos, rot; } Spot;

/*
 * Places the waiting boxes (in order) on one film of the given height; spots gets what was
 * placed, the return value is how many.
 */
static int fill_film(Db *db, int *orderidx, int height, Spot *spots, Shelf *shelves)
{
  int room = db->width - 2 * db->margin, top = 0, nshelves = 0, nspots = 0, k, s, r;
  int vroom = height - 2 * db->margin;
  for (k = 0; k < db->n; k++) {
    Box *b = &db->boxes[orderidx[k]];
    int done = 0;
    if (b->placed) continue;
    /* an existing shelf first: the orientation that fits, lying flat (lower) preferred */
    for (s = 0; s < nshelves && !done; s++) {
      for (r = 0; r <= b->turn && !done; r++) {
        int rot = b->turn ? (tall(b, 1) <= tall(b, 0) ? 1 - r : r) : 0;
        if (wide(b, rot) <= room - shelves[s].used && tall(b, rot) <= shelves[s].height) {
          spots[nspots].box = orderidx[k];
          spots[nspots].hpos = db->margin + shelves[s].used + b->gap;
          spots[nspots].vpos = db->margin + shelves[s].y + b->gap;
          spots[nspots].rot = rot ? 90 : 0;
          nspots++;
          shelves[s].used += wide(b, rot);
          done = 1;
        }
      }
    }
    /* else a new shelf on top, as low as the box can be */
    if (!done) {
      int rot = 0, t = lowest(db, b);
      if (t < 0 || top + t > vroom) continue;
      if (b->turn && tall(b, 1) == t && wide(b, 1) <= room && (wide(b, 0) > room || tall(b, 1) < tall(b, 0))) rot = 1;
      shelves[nshelves].y = top;
      shelves[nshelves].height = t;
      shelves[nshelves].used = wide(b, rot);
      nshelves++;
      top += t;
      spots[nspots].box = orderidx[k];
      spots[nspots].hpos = db->margin + b->gap;
      spots[nspots].vpos = db->margin + shelves[nshelves - 1].y + b->gap;
      spots[nspots].rot = rot ? 90 : 0;
      nspots++;
    }
    db->boxes[orderidx[k]].placed = -1; /* on this film, for now */
  }
  return nspots;
}

JNIEXPORT jintArray JNICALL MDB(nMerge)(JNIEnv *env, jobject self, jint handle)
{
  Db *db = get(handle);
  int *out, nout = 1, nfilms = 0, k, i, height;
  int *idx;
  Spot *spots;
  Shelf *shelves;
  jintArray result;
  if (db == NULL) return NULL;
  height = db->height;
  idx = malloc((db->n + 1) * sizeof(int));
  spots = malloc((db->n + 1) * sizeof(Spot));
  shelves = malloc((db->n + 1) * sizeof(Shelf));
  out = malloc((1 + db->n * 5 + db->n + 1) * sizeof(int));
  for (k = 0; k < db->n; k++) idx[k] = k;
  qsort_r(idx, db->n, sizeof(int), order, db);
  if (height > 2 * db->margin) {
    while (1) {
      int n = fill_film(db, idx, height, spots, shelves), imm = 0, keep;
      long long area = 0;
      if (n == 0) break;
      for (k = 0; k < n; k++) {
        Box *b = &db->boxes[spots[k].box];
        area += (long long) b->v * b->h;
        if (b->prio >= 2) imm = 1;
      }
      keep = imm || area * 100 >= (long long) db->minfill * db->width * height;
      for (k = 0; k < n; k++) db->boxes[spots[k].box].placed = keep ? 1 : 2;
      if (keep) {
        out[nout++] = n;
        for (k = 0; k < n; k++) {
          out[nout++] = spots[k].vpos;
          out[nout++] = spots[k].hpos;
          out[nout++] = spots[k].rot;
          out[nout++] = db->boxes[spots[k].box].id;
        }
        nfilms++;
      }
    }
  }
  /* boxes on films below the minimum fill wait for the next merge; given-back ones leave */
  for (k = 0, i = 0; k < db->n; k++) {
    if (db->boxes[k].placed == 1) continue;
    db->boxes[k].placed = 0;
    db->boxes[i++] = db->boxes[k];
  }
  db->n = i;
  out[0] = nfilms;
  result = (*env)->NewIntArray(env, nout);
  if (result != NULL) (*env)->SetIntArrayRegion(env, result, 0, nout, out);
  free(out);
  free(idx);
  free(spots);
  free(shelves);
  return result;
}

/*
 * maxHeight > 0: merge onto films of that height from now on. -1: the height that holds all
 * waiting boxes on one film; -2: the lowest height on which each of them fits. Both set it and
 * answer -1 when no box waits or one does not fit the width.
 */
JNIEXPORT jint JNICALL MDB(nSetAppropriateHeight)(JNIEnv *env, jobject self, jint handle, jint maxHeight)
{
  Db *db = get(handle);
  int k, highest = 0;
  long long need = 0;
  if (db == NULL) return -1;
  if (maxHeight > 0) {
    db->height = maxHeight;
    return maxHeight;
  }
  if (db->n == 0) return -1;
  for (k = 0; k < db->n; k++) {
    int t = lowest(db, &db->boxes[k]);
    if (t < 0) return -1;
    if (t > highest) highest = t;
  }
  if (maxHeight == -2) {
    db->height = highest + 2 * db->margin;
  } else {
    /* one box per shelf is enough room for all of them */
    for (k = 0; k < db->n; k++) need += lowest(db, &db->boxes[k]);
    need += 2 * db->margin;
    db->height = need > 0x7fffffff ? 0x7fffffff : (int) need;
  }
  return db->height;
}

JNIEXPORT jint JNICALL MDB(nFreeMDB)(JNIEnv *env, jobject self, jint handle, jstring file)
{
  Db *db = get(handle);
  if (db == NULL) return -1;
  free(db->boxes);
  memset(db, 0, sizeof(Db));
  return 0;
}
